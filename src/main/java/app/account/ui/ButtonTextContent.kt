/*
 * Compose content lambda that shows the text given at construction through q0_2.b, styled by
 * v_2.a.c(composer, v_2.b).j() with letter spacing h3.y_2.h(0). The body runs only when composer.n
 * accepts the changed flags; otherwise composer.L() is called instead, and y_2.U and y_2.T bracket
 * the body when y_2.L() is true.
 */
package app.account.ui

import b0.x0_2

import h3.i_2

import m1.n_2

import v0.q0_2
import v0.v_2

import y0.o_2
import y0.y_2

internal class ButtonTextContent(
    private val text: String,
) : (x0_2, o_2, Int) -> Unit {
    override fun invoke(
        buttonScope: x0_2,
        composer: o_2,
        changed: Int,
    ) {
        // The test changed and 0x11 != 16 is false only when bit 4 is set and bit 0 is clear:
        // changed = 16 gives false, while 17 or 0 gives true.
        if (composer.n(
                changed and 0x11 != 16,
                changed and 0x1,
            )
        ) {
            if (y_2.L()) {
                y_2.U(
                    321719912,
                    changed,
                    -1,
                    "zalbevik.android.gradehelper.settings.view.AlertMessage.<anonymous>.<anonymous> (AccountUserViews.kt:596)",
                )
            }
            val buttonTextStyle = v_2.a.c(
                composer,
                v_2.b
            ).j()
            val buttonLetterSpacing = h3.y_2.h(0)
            // The last three values are the changed flags and the default mask of the call.
            q0_2.b(
                text,
                androidx.compose.foundation.layout.o_2.o(
                    n_2.a_5,
                    i_2.k(4f),
                    0.0f,
                    2,
                    null,
                ),
                0L,
                0L,
                null,
                null,
                null,
                buttonLetterSpacing,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                buttonTextStyle,
                composer,
                12582960,
                0,
                65404,
            )
            if (y_2.L()) {
                y_2.T()
            }
        } else {
            composer.L()
        }
    }
}
