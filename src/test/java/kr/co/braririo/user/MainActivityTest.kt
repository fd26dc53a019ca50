/*
 * Robolectric tests drive a fully set-up MainActivity through its WebView shadow. They call the
 * page-facing "Android" and "SmsRetriever" interfaces, the WebViewClient, the WebChromeClient and
 * the download listener directly. They then check the last loaded URL, started intents, toasts and
 * view state. Main-looper time moves only when a test calls idle, so posted and delayed work runs
 * only then. JUnit builds a new instance for each test method, so every test gets fresh fields.
 */
package kr.co.braririo.user

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.time.Duration
import kr.co.braririo.user.sms.SmsRetrieverInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Swaps in ShadowFileChooserParams, so FileChooserParams.parseResult returns only the intent.data
 * of a RESULT_OK result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the fields below see a
     * resumed activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity: MainActivity = controller.get()
    private val webView: WebView = activity.findViewById(R.id.webview)
    private val shadowWebView = shadowOf(webView)
    /**
     * Calling nativeBridge on this object is what page script reaches as Android.nativeBridge.
     */
    private val android = shadowWebView.getJavascriptInterface("Android") as MainActivity.WebAppInterface

    /**
     * Runs the main-looper tasks that fall due within millis; with 0, only tasks already due run.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun launch() {
        // This activity is only created, so the URL checked is the one loaded in onCreate, before
        // resume loads appForeground over it.
        val created = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(Const.PAGE_URL, shadowOf(created.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        val agent = webView.settings.userAgentString
        // The whole suffix is pinned, so changing any field value or the field order fails this
        // check.
        assertTrue(agent, agent.endsWith(",type:admin,theme:light,os:aos,vercode:1,vername:1.0.0,osver:35,:end:"))
        assertTrue(shadowWebView.getJavascriptInterface("SmsRetriever") is SmsRetrieverInterface)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lay_intro).visibility)
        assertEquals(Color.parseColor("#0B192F"), activity.window.statusBarColor)
    }

    @Test
    @Config(qualifiers = "night")
    fun userAgentTellsDarkTheme() {
        // The night qualifier is set before the activity is built, so the user agent should carry
        // the dark theme.
        assertTrue(webView.settings.userAgentString.contains(",theme:dark,"))
    }

    @Test
    fun pageBridgeHidesIntroFromBackgroundThread() {
        val intro = activity.findViewById<View>(R.id.lay_intro)
        // An unknown cmd must leave the intro visible.
        android.nativeBridge("unknown", null, null)
        idle(400)
        assertEquals(View.VISIBLE, intro.visibility)
        // The call comes from another thread, as JavascriptInterface calls do, and uses the
        // upper-case name; the test expects it to match hideIntro and to take effect once the
        // looper idles.
        Thread { android.nativeBridge("HIDEINTRO", null, null) }.apply { start(); join() }
        idle(400)
        assertEquals(View.GONE, intro.visibility)
    }

    @Test
    fun exitAppNeedsTwoCallsWithinTwoSeconds() {
        android.nativeBridge("exitApp", null, null)
        idle()
        // The first call only shows the backkey_finish toast.
        assertEquals(activity.getString(R.string.backkey_finish), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // No idle is needed here, because runOnUiThread on the main thread runs the action at
        // once.
        android.nativeBridge("exitApp", null, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyGoesToPageOrExitsOnTopPages() {
        // On the start page the back key is handed to the page's appBackAction.
        activity.onBackPressed()
        assertEquals("javascript:appBackAction()", shadowWebView.lastLoadedUrl)
        // The test expects chatlist to count as a page where two presses exit.
        webView.loadUrl(Const.PAGE_URL + "chatlist")
        activity.onBackPressed()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun copyToClipboard() {
        android.copyToClipboard("copied")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text)
    }

    /**
     * A minimal FileChooserParams in which only mode and accept type vary; capture is off.
     */
    private fun params(accept: String, mode: Int) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun uploadReturnsPickedUrisOrNull() {
        // picked starts non-null, so a later null proves the callback ran with null.
        var picked: Array<Uri>? = arrayOf()
        val callback = ValueCallback<Array<Uri>> { picked = it }
        val chrome = shadowWebView.webChromeClient
        assertTrue(chrome.onShowFileChooser(webView, callback, params("image/*", FileChooserParams.MODE_OPEN_MULTIPLE)))
        // The multi-pick is started as a chooser that wraps the pick intent in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", pick.type)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val uris = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        val clip = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        // Both URIs sit only in clipData and intent.data is unset, so parseResult alone would give
        // null; getting both back means the activity reads clipData itself.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(uris, picked!!.toList())

        assertTrue(chrome.onShowFileChooser(webView, callback, params("video/*", FileChooserParams.MODE_OPEN)))
        // Opening a new chooser does not call the callback, so picked still holds the first
        // result.
        assertEquals(uris, picked!!.toList())
        val video = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("video/*", video.type)
        // The video pick is started directly, with no chooser around it and no allow-multiple
        // extra.
        assertFalse(video.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        shadowOf(activity).receiveResult(video, Activity.RESULT_OK, Intent())
        // RESULT_OK with neither data nor clipData yields null.
        assertNull(picked)

        val gallery = ComponentName("gallery", "gallery.Pick")
        shadowOf(activity.packageManager).addActivityIfNotPresent(gallery)
        shadowOf(activity.packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_PICK, "image/*"))
        picked = arrayOf()
        assertTrue(chrome.onShowFileChooser(webView, callback, params("image/jpeg", FileChooserParams.MODE_OPEN)))
        val mixed = shadowOf(activity).nextStartedActivityForResult.intent
        assertNotNull(activity.packageManager.resolveActivity(mixed, 0))
        // A cancel with null data must still call back, with null.
        shadowOf(activity).receiveResult(mixed, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun outsideLinksAndDownloadsOpenOutside() {
        // Clears intents left over from setup, so the null check below sees only this test's
        // starts.
        shadowOf(activity).clearNextStartedActivities()
        val client = shadowWebView.webViewClient
        // URLs under PAGE_URL stay in the WebView: the call returns false and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, Const.PAGE_URL + "feed"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/a"))
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).nextStartedActivity.data)
        // A download URL is opened outside with ACTION_VIEW.
        shadowWebView.downloadListener.onDownloadStart("https://example.com/f.pdf", "", "", "application/pdf", 1)
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(Uri.parse("https://example.com/f.pdf"), download.data)
        // From here startActivity throws when no activity resolves the intent, so the next two
        // calls pass only if that failure is caught.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "nohandler://page"))
        shadowWebView.downloadListener.onDownloadStart("blob:https://example.com/1", "", "", "", 1)
    }

    @Test
    fun foregroundAndBackground() {
        // setup ended in resume, which loaded appForeground last.
        assertEquals("javascript:appForeground()", shadowWebView.lastLoadedUrl)
        controller.pause()
        assertEquals("javascript:appBackground()", shadowWebView.lastLoadedUrl)
    }

    /**
     * Sends the broadcast SmsReceiver filters on, with the given status and message, then idles so
     * delivery and any posting to the WebView run.
     */
    private fun sms(message: String, status: Int = CommonStatusCodes.SUCCESS) {
        val extras = Bundle().apply {
            putParcelable(SmsRetriever.EXTRA_STATUS, Status(status))
            putString(SmsRetriever.EXTRA_SMS_MESSAGE, message)
        }
        activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras))
        idle()
    }

    @Test
    fun smsCodeReachesPageOnlyWhileResumed() {
        (shadowWebView.getJavascriptInterface("SmsRetriever") as SmsRetrieverInterface).startSmsRetriever()
        // The first run of four or more digits is 123456; the lone digits later in the message are
        // too short to match.
        sms("[Web발신] 인증번호 [123456] FA+9qCX9VSu")
        assertEquals("javascript:onSmsReceived('123456')", shadowWebView.lastLoadedUrl)
        controller.pause()
        // After pause the code must not reach the page, so the last URL stays appBackground.
        sms("인증번호 654321")
        assertEquals("javascript:appBackground()", shadowWebView.lastLoadedUrl)
    }

    @Test
    fun smsWithoutCodeOrOnTimeoutSendsNothing() {
        // The message has no run of four digits, so SmsReceiver sends nothing.
        sms("no code here")
        // TIMEOUT fails the status check before the message is read.
        sms("인증번호 654321", CommonStatusCodes.TIMEOUT)
        assertEquals("javascript:appForeground()", shadowWebView.lastLoadedUrl)
    }
}
