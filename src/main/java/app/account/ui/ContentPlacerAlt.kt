/*
 * Same forwarding as ContentPlacer: the scope, list and map go unchanged to placer.h on each call.
 */
package app.account.ui

import androidx.compose.ui.layout.s_2

import k3.c0_2

class ContentPlacerAlt(
    private val placer: c0_2,
    private val items: List<*>,
    private val map: Map<*, *>,
) : (s_2.a_2) -> Unit {
    override fun invoke(scope: s_2.a_2) {
        placer.h(
            scope,
            items,
            map,
        )
    }
}
