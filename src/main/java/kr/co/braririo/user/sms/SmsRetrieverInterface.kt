package kr.co.braririo.user.sms

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.android.gms.auth.api.phone.SmsRetriever

/** Given to the page as "SmsRetriever". */
class SmsRetrieverInterface(private val mContext: Context, private val mWebView: WebView) {

    /** The page starts Google's SMS Retriever; SmsReceiver gets the message. */
    @JavascriptInterface
    fun startSmsRetriever() {
        // The returned Task is ignored; the message or a timeout arrives later as
        // SMS_RETRIEVED_ACTION.
        SmsRetriever.getClient(mContext).startSmsRetriever()
    }

    /** Hands the received code to the page. */
    fun onSmsReceived(code: String) {
        // loadUrl must run on the WebView's thread, and post ensures this for any caller.
        mWebView.post { mWebView.loadUrl("javascript:onSmsReceived('$code')") }
    }
}
