/*
 * Holds one composable lambda, created once as a property of this object. It takes an
 * AnimatedVisibilityScope, a Composer and a change mask, then passes the ic_circle_check_fill
 * painter, a color filter and a 24-unit size modifier to r0_2.d. Trace calls bracket the body only
 * while a trace is running.
 */
package attendanceentry

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.t_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.p_2
import zalbevik.android.gradehelper.R
import g1.h_2
import h3.i_2
import m1.n_2
import q2.g_2
import v0.v_2
import w.r0_2
import y1.d_2

/**
 * Check-mark icon shown inside an AnimatedVisibility of the category selection sheet.
 */
internal object ComposableSingletons {
  val `lambda$-1949055477`: p_2 =
    h_2.b(-1949055477, false, { `$this$AnimatedVisibility`: AnimatedVisibilityScope, `$composer`: Composer, `$changed`: Int ->
      if (isTraceInProgress()) {
        // The key matches the number in the property name, and the label records the source file
        // and line for traces.
        traceEventStart(
          -1949055477,
          `$changed`,
          -1,
          "zalbevik.android.gradehelper.presentation.commit.attendance.ComposableSingletons\$" +
            "CategorySelectionBottomSheetFragmentKt.lambda\$-1949055477.<anonymous> " +
            "(CategorySelectionBottomSheetFragment.kt:190)",
        )
      }

      val painter = g_2.b(
        d_2.k,
        R.drawable.ic_circle_check_fill,
        `$composer`,
        54,
      )
      val colorFilter = androidx.compose.ui.graphics.d_2.a_2.b(
        androidx.compose.ui.graphics.d_2.b,
        v_2.a.a(`$composer`, v_2.b).y(),
        0,
        2,
        null,
      )

      // The null after the painter is the content description argument, so no text label is
      // supplied for the icon.
      r0_2.d(
        painter,
        null,
        t_2.n(
            n_2.a_5,
            i_2.k(24),
        ),
        null,
        null,
        0.0f,
        colorFilter,
        `$composer`,
        0x1b0,
        0x38,
      )

      // Uses the same guard as the traceEventStart call.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  )
}
