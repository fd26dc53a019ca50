package kr.co.braririo.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: like Android's WebView it
 * parses only the single picked Uri (intent.data) of a RESULT_OK.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    /**
     * Only intent.data is read, and clipData is ignored, so returning both picked Uris relies on
     * the app reading clipData itself. A canceled result or null data gives null.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
