package theme;

import zalbevik.android.gradehelper.R;

import z2.d0_2;
import z2.j_2;
import z2.k_2;
import z2.m_2;
import z2.s_2;

public abstract class AppFonts {
    private static final k_2 productSansFamily;

    static {
        j_2 regular = s_2.b(R.font.product_sans_regular, null, 0, 0, 14, null);
        d0_2.a_2 weights = d0_2.b;
        // Regular, medium and bold files form one family, built once at class load and shared by
        // every caller.
        productSansFamily = m_2.b(regular, s_2.b(R.font.product_sans_medium, weights.d(), 0, 0, 12, null), s_2.b(R.font.product_sans_bold, weights.b(), 0, 0, 12, null));
    }

    public static final k_2 getProductSansFamily() {
        return productSansFamily;
    }
}
