package app.account.ui

import h3.i_2

import k3.g_2
import k3.h0_2
import k3.x_2

/**
 * Stateless, so one shared instance serves every layout; both links use a 16 dp margin.
 */
internal object MarginConstraints : (g_2) -> Unit {
    override fun invoke(receiver: g_2) {
        // The trailing mask and null leave the gone margin at its default.
        h0_2.a(
            receiver.e(),
            receiver.d().e(),
            i_2.k(16f),
            0.0f,
            4,
            null,
        )
        x_2.a(
            receiver.f(),
            receiver.d().f(),
            i_2.k(16f),
            0.0f,
            4,
            null,
        )
    }
}
