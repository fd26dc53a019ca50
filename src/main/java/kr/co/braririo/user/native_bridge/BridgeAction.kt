package kr.co.braririo.user.native_bridge

import android.app.Activity
import android.webkit.WebView

/** One command of the page's nativeBridge(cmd, data, callback). */
abstract class BridgeAction(val cmd: String) {
    /**
     * This may be called from a JavaScript bridge thread, so any view work must go through
     * runOnUiThread.
     */
    abstract fun startAction(activity: Activity, webView: WebView, data: String?, callback: String?)
}
