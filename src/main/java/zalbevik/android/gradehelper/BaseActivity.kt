package zalbevik.android.gradehelper

import androidx.appcompat.app.AppCompatActivity

/** The base of the app's activities. */
open class BaseActivity : AppCompatActivity() {

    /** Closes this screen. */
    fun finishActivity() = finish()

    /** Goes back as the system back button does. */
    fun navigateBack() = onBackPressedDispatcher.onBackPressed()
}
