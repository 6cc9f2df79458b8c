package app.account.ui

import h3.i_2

import k3.g_2
import k3.h0_2
import k3.k_2
import k3.u_2
import k3.x_2

/**
 * Only the first h0_2 link targets endAnchor; both h0_2 links use mask 6 for default margins.
 */
internal class TitleConstraints(
    private val endAnchor: k_2.c_2
) : (g_2) -> Unit {
    override fun invoke(receiver: g_2) {
        // The trailing mask and null leave the gone margin at its default.
        x_2.a(
            receiver.f(),
            receiver.d().f(),
            i_2.k(0f),
            0.0f,
            4,
            null,
        )
        // Mask 6 leaves both margin and gone margin at their defaults.
        h0_2.a(
            receiver.e(),
            endAnchor,
            0.0f,
            0.0f,
            6,
            null,
        )
        h0_2.a(
            receiver.c(),
            receiver.d().d(),
            0.0f,
            0.0f,
            6,
            null,
        )
        // Fixed at 480 dp, twice the 240 dp used in IconConstraints.
        receiver.h(u_2.a.c(i_2.k(480f)))
    }
}
