package kr.co.braririo.user.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

/**
 * The animator comes back unstarted, so callers must call start().
 */
object AnimationUtil {
    /** Fades the view's alpha from [from] to [to] over [duration] ms. */
    fun getAlpha(view: View, duration: Long, from: Float, to: Float): Animator? =
        ObjectAnimator.ofFloat(view, View.ALPHA, from, to).setDuration(duration)
}
