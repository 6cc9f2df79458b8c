/*
 * UI helpers that silently do nothing when the fragment has no context or the icon or system
 * service is missing.
 */
package util.ext

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.livedata.ThemeAttributes

fun Fragment.tintMenuIcon(it: MenuItem, attr: Int) {
    val icon = it.icon
    val context = this.context

    if (context != null && icon != null) {
        // LightingColorFilter multiplies by black and then adds the resolved color, so every pixel
        // takes that color while its alpha is kept, tinting the icon's shape.
        icon.colorFilter = LightingColorFilter(
            Color.BLACK,
            ThemeAttributes.resolveAttributeData(context, attr)
        )
    }
}

fun Fragment.showToast(message: Int, duration: Int = Toast.LENGTH_SHORT) {
    val context = this.context

    if (context != null) {
        Toast.makeText(context, message, duration).show()
    }
}

fun ViewGroup.vibrateShort() {
    // Android 12 and later go through VibratorManager, 8 through 11 use Vibrator with a
    // VibrationEffect, and older versions use the deprecated duration call; each path vibrates for
    // 80 ms.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val manager = context?.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager ?: return
        manager.defaultVibrator.vibrate(VibrationEffect.createOneShot(80L, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(80L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(80L)
        }
    }
}
