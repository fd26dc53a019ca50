/*
 * Routes the page's hideIntro command to the activity's HideIntroVCDelegate on the UI thread;
 * activities without that interface ignore it.
 */
package kr.co.braririo.user.native_bridge

import android.app.Activity
import android.webkit.WebView

/** Hides the intro layer. */
class HideIntroAction : BridgeAction("hideIntro") {
    /**
     * The data and callback arguments are not used.
     */
    override fun startAction(activity: Activity, webView: WebView, data: String?, callback: String?) {
        (activity as? HideIntroVCDelegate)?.let { activity.runOnUiThread { it.hideIntroAction() } }
    }
}
