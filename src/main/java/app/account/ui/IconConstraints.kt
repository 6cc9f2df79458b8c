package app.account.ui

import h3.i_2

import k3.g_2
import k3.h0_2
import k3.k_2
import k3.u_2
import k3.x_2

/**
 * The links use margins of 0 dp, default, 24 dp and 16 dp; only the last targets endAnchor.
 */
internal class IconConstraints(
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
            receiver.d().e(),
            0.0f,
            0.0f,
            6,
            null,
        )
        x_2.a(
            receiver.a(),
            receiver.d().c(),
            i_2.k(24f),
            0.0f,
            4,
            null,
        )
        h0_2.a(
            receiver.c(),
            endAnchor,
            i_2.k(16f),
            0.0f,
            4,
            null,
        )
        // h gets a fixed 240 dp value, half the 480 dp used in TitleConstraints.
        receiver.h(u_2.a.c(i_2.k(240f)))
        receiver.g(u_2.a.a())
    }
}
