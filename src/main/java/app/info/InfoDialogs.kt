package app.info

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** Dialogs that only inform: an icon, a title, a text and a button that closes them. */
object InfoDialogs {
    fun infoDialog(
        context: Context,
        @DrawableRes icon: Int,
        @StringRes title: Int,
        @StringRes content: Int,
        @StringRes close: Int
    ): AlertDialog = AlertDialog.Builder(context)
        .setIcon(icon)
        .setTitle(title)
        .setMessage(content)
        .setPositiveButton(close, null)
        .create()
}
