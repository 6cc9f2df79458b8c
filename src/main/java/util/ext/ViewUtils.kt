package util.ext

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import com.google.android.material.card.MaterialCardView

/** Padding, margin and colour helpers for views; ViewUtils holds the same helpers in call form ViewUtils.x(view, value). */
fun View.setPaddingTop(px: Int) = setPadding(paddingLeft, px, paddingRight, paddingBottom)

fun View.setPaddingBottom(px: Int) = setPadding(paddingLeft, paddingTop, paddingRight, px)

fun View.setPaddingLeft(px: Int) = setPadding(px, paddingTop, paddingRight, paddingBottom)

fun View.setPaddingRight(px: Int) = setPadding(paddingLeft, paddingTop, px, paddingBottom)

fun View.setPaddingStart(px: Int) = setPaddingRelative(px, paddingTop, paddingEnd, paddingBottom)

fun ViewGroup.MarginLayoutParams.setTopMargin(px: Int) {
    topMargin = px
}

fun ViewGroup.MarginLayoutParams.setBottomMargin(px: Int) {
    bottomMargin = px
}

fun ViewGroup.MarginLayoutParams.setLeftMargin(px: Int) {
    leftMargin = px
}

private fun View.updateMargins(update: ViewGroup.MarginLayoutParams.() -> Unit) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.update()
    layoutParams = params
}

fun View.setTopMargin(px: Int) = updateMargins { topMargin = px }

fun View.setBottomMargin(px: Int) = updateMargins { bottomMargin = px }

fun View.setLeftMargin(px: Int) = updateMargins { leftMargin = px }

/** Keeps the view clear of a side navigation [px] wide (its start margin), as the other screens do beside the rail. */
fun View.setWidth(px: Int) = updateMargins { marginStart = px }

/** Colours the view's background, keeping its shape when it has a drawable. */
fun View.applyBackgroundColor(color: Int) {
    val drawable = background
    if (drawable == null || drawable is ColorDrawable) setBackgroundColor(color)
    else background = drawable.mutate().apply { setTint(color) }
}

fun View.setBackgroundTint(color: Int) {
    backgroundTintList = ColorStateList.valueOf(color)
}

fun View.setCardColor(color: Int) {
    if (this is MaterialCardView) setCardBackgroundColor(color) else setBackgroundTint(color)
}

fun ImageView.setTintColor(color: Int) {
    imageTintList = ColorStateList.valueOf(color)
}

/** Fades the background colour from the current one to [color]. */
fun View.animateBackgroundColor(color: Int) {
    val from = (background as? ColorDrawable)?.color
    if (from == null || from == color) {
        applyBackgroundColor(color)
        return
    }
    ValueAnimator.ofArgb(from, color).apply {
        addUpdateListener { setBackgroundColor(it.animatedValue as Int) }
    }.start()
}

/** Focuses the view and opens the soft keyboard for it. */
fun View.showKeyboard() {
    requestFocus()
    context.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

object ViewUtils {
    @JvmStatic fun setPaddingTop(view: View, px: Int) = view.setPaddingTop(px)
    @JvmStatic fun setPaddingBottom(view: View, px: Int) = view.setPaddingBottom(px)
    @JvmStatic fun setBottomPadding(view: View, px: Int) = view.setPaddingBottom(px)
    @JvmStatic fun updatePaddingBottom(view: View, px: Int) = view.setPaddingBottom(px)
    @JvmStatic fun setPaddingLeft(view: View, px: Int) = view.setPaddingLeft(px)
    @JvmStatic fun setPaddingRight(view: View, px: Int) = view.setPaddingRight(px)
    @JvmStatic fun setPaddingStart(view: View, px: Int) = view.setPaddingStart(px)
    @JvmStatic fun setTopMargin(params: ViewGroup.MarginLayoutParams, px: Int) = params.setTopMargin(px)
    @JvmStatic fun applyBackgroundColor(view: View, color: Int) = view.applyBackgroundColor(color)
    @JvmStatic fun setBackground(view: View, color: Int) = view.applyBackgroundColor(color)
    @JvmStatic fun setBackgroundColor(view: View, color: Int) = view.applyBackgroundColor(color)
    @JvmStatic fun setBackgroundTint(view: View, color: Int) = view.setBackgroundTint(color)
    @JvmStatic fun applyColor(view: View, color: Int) = view.setBackgroundTint(color)
    @JvmStatic fun setCardColor(view: View, color: Int) = view.setCardColor(color)
    @JvmStatic fun animateBackgroundColor(view: View, to: Int) = view.animateBackgroundColor(to)
    /** Keeps the content clear of a navigation rail or drawer standing at the start side. */
    @JvmStatic fun setContentInset(view: View, px: Int) = view.setPaddingStart(px)
}
