/*
 * Constraint block that links receiver.e() to anchor.d() with margin 16, receiver.f() to
 * anchor.f() with 4, and receiver.c() to receiver.d().d() with 24, each margin wrapped by i_2.k,
 * then passes u_2.a.a() to receiver.h.
 */
package app.account.ui

import h3.i_2

import k3.g_2
import k3.h0_2
import k3.h_2
import k3.u_2
import k3.x_2

internal class ChainHeadConstraints(
    private val anchor: h_2
) : (g_2) -> Unit {
    override fun invoke(receiver: g_2) {
        // The trailing mask and null leave the gone margin at its default.
        h0_2.a(
            receiver.e(),
            anchor.d(),
            i_2.k(16f),
            0.0f,
            4,
            null,
        )
        x_2.a(
            receiver.f(),
            anchor.f(),
            i_2.k(4f),
            0.0f,
            4,
            null,
        )
        h0_2.a(
            receiver.c(),
            receiver.d().d(),
            i_2.k(24f),
            0.0f,
            4,
            null,
        )
        receiver.h(u_2.a.a())
    }
}
