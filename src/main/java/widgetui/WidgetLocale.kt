package widgetui

import androidx.compose.runtime.Composable
import androidx.glance.LocalContext
import zalbevik.android.gradehelper.utilities.MyApplication

/** The locale the widget's texts and dates are shown in. */
@Composable
fun currentLocale(): java.util.Locale = MyApplication.getLocale(LocalContext.current)
