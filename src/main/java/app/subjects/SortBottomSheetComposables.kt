/*
 * Holds one stored lambda, checkIconContent, that loads the circle-check drawable, builds a color
 * filter from a color obtained through the composer, and passes both with a 24-unit size modifier
 * into a single r0_2.d call.
 */
package app.subjects

import cn.p_2
import zalbevik.android.gradehelper.R
import g1.h_2
import h3.i_2
import m1.n_2
import q2.g_2
import t.e_2
import v0.v_2
import w.r0_2
import y0.o_2
import y1.d_2

internal object SortBottomSheetComposables {

    @Suppress("UNUSED_PARAMETER")
    val checkIconContent: p_2 = h_2.b(
        -485007702,
        false
    ) { scope: e_2, composer: o_2, _: Int ->
        val painter = g_2.b(
            d_2.k,
            R.drawable.ic_circle_check_fill,
            composer, 54
        )

        // The tint is recomputed from the composer each time the lambda runs, not fixed when the
        // object is created.
        val colorFilter =
            androidx.compose.ui.graphics.d_2.a_2.b(
                androidx.compose.ui.graphics.d_2.b,
                v_2.a.a(
                    composer,
                    v_2.b
                ).y(), 0, 2, null
            )

        // The size modifier starts from n_2.a_5 and applies 24 through i_2.k.
        r0_2.d(
            painter,
            null,
            androidx.compose.foundation.layout.t_2.n(
                n_2.a_5,
                i_2.k(24)
            ),
            null,
            null,
            0.0F,
            colorFilter,
            composer,
            432,
            56
        )
    }

}
