package util

import android.app.Activity
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.bottomsheets.BottomSheet

/** How the editors' list dialogs are shown: as a bottom sheet that wraps its content. */
fun bottomSheetStyle(activity: Activity?): DialogBehavior = BottomSheet(LayoutMode.WRAP_CONTENT)
