package kr.co.braririo.user.native_bridge

import android.app.Activity
import android.webkit.WebView

/** Exits the app on a second call within 2 s. */
class ExitAppAction : BridgeAction("exitApp") {
    /**
     * This action keeps no timing state; the delegate decides when to finish, and nothing happens
     * without one.
     */
    override fun startAction(activity: Activity, webView: WebView, data: String?, callback: String?) {
        (activity as? ExitAppVCDelegate)?.let { activity.runOnUiThread { it.exitAppAction() } }
    }
}
