/*
 * Constraint block set between two anchors: receiver.f() goes to previous.c() and receiver.e() to
 * next.d(), and receiver.a() goes to receiver.d().c(), all with margin 16. Unlike
 * ChainHeadConstraints, it never calls receiver.h.
 */
package app.account.ui

import h3.i_2

import k3.g_2
import k3.h0_2
import k3.h_2
import k3.x_2

internal class ChainMiddleConstraints(
    private val previous: h_2,
    private val next: h_2
) : (g_2) -> Unit {
    override fun invoke(receiver: g_2) {
        // The trailing mask and null leave the gone margin at its default.
        x_2.a(
            receiver.f(),
            previous.c(),
            i_2.k(16f),
            0.0f,
            4,
            null,
        )
        h0_2.a(
            receiver.e(),
            next.d(),
            i_2.k(16f),
            0.0f,
            4,
            null,
        )
        x_2.a(
            receiver.a(),
            receiver.d().c(),
            i_2.k(16f),
            0.0f,
            4,
            null,
        )
    }
}
