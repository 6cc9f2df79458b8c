/*
 * Holds two lambdas that are each wrapped once at class load by h_2.b with a fixed key and handed
 * out through getters on the shared INSTANCE. Both read the same color from f_2.a.a(composer,
 * 6).b(): the label lambda passes it to s_2.d, and the icon lambda uses it through q_2.b.a to tint
 * the ic_timetable drawable at size 48.
 */
package app.timetable.widget;

import zalbevik.android.gradehelper.R;

import g1.h_2;

import g5.j0_2;
import g5.q_2;
import g5.v0_2;

import gl.f_2;

import h3.i_2;

import i5.s_2;

import om.n0_2;

import p5.d0_2;

import y0.o_2;
import y0.y_2;

public final class TimetableComboWidgetComposables {
    public static final TimetableComboWidgetComposables INSTANCE = new TimetableComboWidgetComposables();

    /**
     * The key -1315858754 matches the one passed to y_2.U in timetableLabelContent, and -391775087
     * below matches timetableIconContent, so each lambda and its trace share one identity.
     */
    private static cn.o_2 timetableLabelComposable = h_2.b(-1315858754, false,
            (cn.o_2) (composer, changed) -> timetableLabelContent((o_2) composer, (Integer) changed));

    private static cn.o_2 timetableIconComposable = h_2.b(-391775087, false,
            (cn.o_2) (composer, changed) -> timetableIconContent((o_2) composer, (Integer) changed));

    // Skipped when the changed flags show nothing to recompose.
    private static final n0_2 timetableLabelContent(o_2 composer, final int i) {
        // The first argument is false only when the low two bits equal 2; for example i = 2 gives
        // (2 & 3) == 2 with bit 0 clear, so the else branch calls composer.L().
        if (composer.n((i & 3) != 2, i & 0x1)) {
            // y_2.U and y_2.T sit behind the same y_2.L() check, so a start is recorded only when
            // its matching end is.
            if (y_2.L()) {
                y_2.U(-1315858754, i, -1, "zalbevik.android.gradehelper.widgets.combo.ComposableSingletons$TimetableComboWidgetKt.lambda$-1315858754.<anonymous> (TimetableComboWidget.kt:89)");
            }
            s_2.d(null, f_2.a.a(composer, 6).b(), composer, 0, 1);
            if (y_2.L()) {
                y_2.T();
            }
        }
        else {
            composer.L();
        }
        return n0_2.a;
    }

    private static final n0_2 timetableIconContent(o_2 composer, final int i) {
        if (composer.n((i & 3) != 2, i & 0x1)) {
            if (y_2.L()) {
                y_2.U(-391775087, i, -1, "zalbevik.android.gradehelper.widgets.combo.ComposableSingletons$TimetableComboWidgetKt.lambda$-391775087.<anonymous> (TimetableComboWidget.kt:365)");
            }
            // The flags argument ORs q_2.c shifted left by 12 with 0x30, and i_2.k(48) sets the
            // size.
            v0_2.i(v0_2.r(R.drawable.ic_timetable), null, d0_2.e(j0_2.a, i_2.k(48)), 0, q_2.b.a(f_2.a.a(composer, 6).b()), composer, q_2.c << 12 | 0x30, 8);
            if (y_2.L()) {
                y_2.T();
            }
        }
        else {
            composer.L();
        }
        return n0_2.a;
    }

    public final cn.o_2 getTimetableIconComposable() {
        return TimetableComboWidgetComposables.timetableIconComposable;
    }

    public final cn.o_2 getTimetableLabelComposable() {
        return TimetableComboWidgetComposables.timetableLabelComposable;
    }
}
