/*
 * Hosts the app's WebView screen. onCreate configures settings, cookies and a user-agent suffix,
 * installs the file-chooser and navigation clients, registers the "Android" and "SmsRetriever"
 * script objects, and loads Const.PAGE_URL. Page script calls native code through those objects,
 * and native code runs page script by loading javascript: URLs on back, background and foreground
 * events. A file upload keeps one pending callback, uploadMessage, which onShowFileChooser stores
 * and resultLauncher answers and clears.
 */
package kr.co.braririo.user

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kr.co.braririo.user.native_bridge.ExitAppVCDelegate
import kr.co.braririo.user.native_bridge.HideIntroVCDelegate
import kr.co.braririo.user.sms.SmsRetrieverInterface
import kr.co.braririo.user.util.AnimationUtil

class MainActivity : ComponentActivity(), HideIntroVCDelegate, ExitAppVCDelegate {

    /**
     * mContext and mActivity are both set to this in onCreate, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    private lateinit var mActivity: MainActivity
    private lateinit var mWebView: WebView

    /** 자바 스크립트 */
    inner class WebAppInterface {

        /**
         * Page script calls this on a WebView background thread, not the main thread. A null cmd
         * does nothing. Otherwise every entry in Const.APP_BRIDGE_LIST whose cmd matches ignoring
         * case runs, in list order, and gets data and callback unchanged.
         */
        @JavascriptInterface
        fun nativeBridge(cmd: String?, data: String?, callback: String?) {
            cmd?.let { code ->
                Const.APP_BRIDGE_LIST.forEach { action ->
                    if (action.cmd.equals(code,true)) {
                        action.startAction(mActivity, mWebView, data, callback)
                    }
                }
            }
        }

        @JavascriptInterface
        fun copyToClipboard(text: String?) {
            // Replaces the current primary clip with a plain-text clip labeled "Copied Text".
            val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", text)
            clipboard.setPrimaryClip(clip)
        }
    }

    /**
     * Created as a field initializer because registerForActivityResult must be called before the
     * activity is STARTED. The result lambda is empty, so a grant or a denial changes nothing
     * here.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
        }

    /**
     * Answers the pending uploadMessage once and then clears it. A cancelled pick answers with
     * null, which tells WebView the chooser closed with no files.
     */
    @SuppressLint("QueryPermissionsNeeded")
    val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // parseResult returns null when the intent has no single data URI. A multi-select
                // picker can return its items only in clipData, so the code then falls back to
                // clipData.
                var results: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                if (results == null) {
                    val resultsUri = mutableListOf<Uri>()
                    val data = result.data
                    if (data != null) {
                        val clipData = data.clipData
                        if (clipData != null) {
                            // For example, three picked images give itemCount 3 and an array of
                            // three URIs. An empty clipData leaves results null, and null is then
                            // delivered.
                            if (clipData.itemCount > 0) {
                                for (i in 0 until clipData.itemCount) {
                                    resultsUri.add(clipData.getItemAt(i).uri)
                                }
                                results = resultsUri.toTypedArray()
                            }
                        }
                    }
                    results?.let {
                        uploadMessage?.onReceiveValue(it)
                    } ?: uploadMessage?.onReceiveValue(null)
                } else {
                    uploadMessage?.onReceiveValue(results)
                }
            } else {
                uploadMessage?.onReceiveValue(null)
            }
            // Clearing the callback keeps a later chooser or result from reusing one that was
            // already answered.
            uploadMessage = null
        }
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private val mCookieManager: CookieManager by lazy { CookieManager.getInstance() }
    /**
     * Holds WebView's default agent before the suffix is appended; it is set in onCreate.
     */
    var mOriUserAgent: String = ""

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        // On the first press it disables itself and re-dispatches, so the same press goes to the
        // next handler in the dispatcher. It stays disabled after that.
        override fun handleOnBackPressed() {
            isEnabled = false
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mContext = this
        mActivity = this

        //메인웹뷰 설정
        mWebView = findViewById(R.id.webview)
        // 에러 방지 : webview keyboard padding 설정
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setCookieAllow(mWebView)

        val webSettings = mWebView.settings
        webSettings.run {
            javaScriptEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            // File access stays on, but file: pages cannot read other file: or cross-origin
            // content.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            builtInZoomControls = false
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            domStorageEnabled = true
            textZoom = 100
            // Every load goes to the network and ignores the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }

        var versionCode: Int = 0
        var versionName: String = ""

        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // If the package lookup fails, versionCode stays 0 and versionName stays empty.
            versionCode = pInfo.versionCode
            versionName = pInfo.versionName

        } catch (e: PackageManager.NameNotFoundException) {}

        mOriUserAgent = webSettings.userAgentString
        // Example result: "<default
        // agent>,type:admin,theme:dark,os:aos,vercode:12,vername:1.2,osver:34,:end:", so page code
        // can read app details from the agent.
        var agent = mOriUserAgent
            agent += ",type:admin"
        // Dark only when the masked uiMode equals UI_MODE_NIGHT_YES. Any exception falls back to
        // light.
        val dark: Boolean = try {
            (mContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        } catch (e: Exception) {
            false
        }
            agent += ",theme:" + if (dark) "dark" else "light"
            agent += ",os:aos"
            agent += ",vercode:$versionCode"
            agent += ",vername:$versionName"
            agent += ",osver:" + Build.VERSION.SDK_INT
            agent += ",:end:"


            webSettings.userAgentString = agent

        // WebChromeClient Setting을 통해서 File Selector 설정
        mWebView.webChromeClient = object : WebChromeClient() {
            // Returning true promises WebView that filePathCallback will be invoked. When
            // fileChooserParams is null, the method returns false and stores nothing.
            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?
            ): Boolean {
                fileChooserParams?.run {
                    try {
                        // An earlier request that is still waiting is finished with null before
                        // its slot is reused.
                        uploadMessage?.onReceiveValue(null)
                        uploadMessage = filePathCallback
                        val allowMultiple = mode == FileChooserParams.MODE_OPEN_MULTIPLE
                        // acceptTypes is an array, so indexOf matches whole entries only. An
                        // accept of "image/png" matches neither test and falls through to the last
                        // branch.
                        if (acceptTypes.indexOf(".png") != -1 || acceptTypes.indexOf("image/*") != -1) {
                            val intent = Intent(Intent.ACTION_PICK)
                            intent.setType("image/*")
                            if (allowMultiple) {intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE ,true)}
                            // Only the image branch wraps the picker in a chooser, and that
                            // chooser has an empty title.
                            val chooser = Intent.createChooser(intent, "")
                            resultLauncher.launch(chooser)
                            return true
                        } else if(acceptTypes.indexOf(".avi") != -1 || acceptTypes.indexOf("video/*") != -1) {
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                            intent.setType("video/*")
                            if (allowMultiple) {intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE ,true)}
                            resultLauncher.launch(intent)
                            return true
                        } else {
                            val intent = Intent(Intent.ACTION_PICK)
                            intent.setType("*/*")
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*", "image/*"))
                            if (allowMultiple) {intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE ,true)}
                            resultLauncher.launch(intent)
                            return true
                        }
                    } catch (e: Exception) {
                        // The callback is dropped without being called, and false tells WebView it
                        // will not be invoked.
                        uploadMessage = null
                        e.printStackTrace()
                        return false
                    }
                }

                return false
            }
        }
        // WebViewClient를 통해서 사전에 페이지 Load시 관련 작업을 할 수 있습니다.
        mWebView.webViewClient = object : WebViewClient() {

            // This overload also reports subresource failures, such as a missing favicon, and
            // showErrorPage filters these by URL.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                showErrorPage(request?.url)
                super.onReceivedError(view, request, error)
            }

            @SuppressLint("WebViewClientOnReceivedSslError")

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String) {
                showErrorPage(failingUrl.toUri())
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: WebView?, url: String) {
                // Writes in-memory cookies to storage after each page finishes, so they survive a
                // process kill.
                CookieManager.getInstance().flush()
                pageFinishedAction(url.toUri())
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                // checkUrl returns true after handing the URL to another app, which cancels the
                // load in the WebView.
                if (checkUrl(view, request?.url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {

                if (checkUrl(view, url.toUri())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

        }

        // Downloads are handed to any app that can view the URL. If no app can, the exception is
        // caught and nothing is downloaded.
        mWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            // 다운로드 URL을 외부 액티비티로 엽니다.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        mCookieManager.acceptCookie()
        mCookieManager.acceptThirdPartyCookies(mWebView)

        // The interfaces are added before loadUrl so the first page already sees window.Android
        // and window.SmsRetriever.
        mWebView.addJavascriptInterface(WebAppInterface(), "Android")
        mWebView.addJavascriptInterface(SmsRetrieverInterface(mContext, mWebView), "SmsRetriever")
        mWebView.loadUrl(Const.PAGE_URL)

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0B192F")
        // Zero clears the light-status-bar flag, so status icons draw light on the dark bar color.
        window.decorView.systemUiVisibility = 0

        askNotificationPermission()
    }

    /**
     * Does nothing below API 33, when the permission is already granted, or when a rationale
     * should be shown. The permission is requested only in the remaining case.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Both onPause and onStop call onBackground, so the page may get appBackground() twice in
        // a row.
        onBackground()
    }

    override fun onPause() {
        super.onPause()
        try{
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }catch (e: NullPointerException){
            //오류 방지용
        }
        // Pairs with the registration in onResume, so SMS codes reach the page only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver)
        onBackground()
    }

    /** 웹뷰 쿠키 허용 */
    private fun setCookieAllow(view: WebView) {
        try{
            val cookie = CookieManager.getInstance()
            cookie.setAcceptCookie(true)
            // Compatibility mode lets an HTTPS page load some HTTP subresources. Any exception
            // from the cookie setup is swallowed.
            view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cookie.setAcceptThirdPartyCookies(view, true)
        }catch (e: Exception){
            //오류 방지용
        }
    }

    /**
     * Has no body; onPageFinished passes it the URL of each finished page.
     */
    fun pageFinishedAction(url: Uri?) {
    }

    fun showErrorPage(url: Uri?) {
        // Every branch is empty, so no URL leads to any action. The checks mark favicon.ico
        // requests, sockjs-node requests and null URLs as ones to pass over.
        if (url?.toString()?.endsWith("favicon.ico") == true) { // favicon 에러 패스
        } else if (url == null || url.toString().indexOf("sockjs-node", 0) > -1) { // sockjs 에러 패스
        }
    }

    fun checkUrl(webview: WebView?, url: Uri?): Boolean {
        // Null URLs and URLs under Const.PAGE_URL stay in the WebView. Anything else opens in an
        // external activity when one handles it, and returning true cancels the in-WebView load.
        if (url == null || url.toString().startsWith(Const.PAGE_URL)) {
            // 앱 페이지는 웹 내부에서 동작 되도록
        } else {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, url))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
            // Returns true even when no app handled the URL, so such a link simply does nothing.
            return true
        }
        return false

    }

    /**
     * Time in milliseconds of the last press that showed the exit toast. It starts at 0, so the
     * first press always shows the toast.
     */
    var back: Long = 0
    // 백키 2번으로 앱 종료
    override fun onBackPressed() {
        val url = mWebView.url
        if (url != null) {
            // These are substring tests. For example, "/feeds/3" also matches "feed" and goes to
            // the exit flow; any other page handles back itself through appBackAction().
            if (url.contains("dashboard") || url.contains("chatlist") || url.contains("login") || url.contains("feed") ) {
                exitAppAction()
                return
            }
        }
        mWebView.loadUrl("javascript:appBackAction()")
    }


    private fun onBackground(){
        // Runs page script in the current document. A page without this function does nothing
        // except log an error to its console.
        mWebView.loadUrl("javascript:appBackground()")
    }

    private fun onForeground(){
        mWebView.loadUrl("javascript:appForeground()")
    }

    private var mToast : Toast? = null
    private fun showCenterToast(msgRes: Int, duration:Int = Toast.LENGTH_LONG) {
        // Called possibly from a bridge thread. The hide and show runnables are posted to the main
        // thread in that order, so the old toast is cancelled before the new one appears.
        hideCenterToast()
        this.runOnUiThread {
            mToast = Toast.makeText(mContext, msgRes, duration).also { it.setGravity(Gravity.CENTER, 0, 0) }
            mToast?.show()
        }
    }

    private fun hideCenterToast() {
        this.runOnUiThread {
            mToast?.let {
                it.cancel()
                mToast = null
            }
        }
    }

    /**
     * Fades lay_intro from alpha 1 to 0 with a duration argument of 350. The view is hidden when
     * the animation ends or is cancelled, or at once when AnimationUtil returns null. A view that
     * is not visible is left alone.
     */
    override fun hideIntroAction() {
        val layIntro = findViewById<View>(R.id.lay_intro)
        if(layIntro.visibility == View.VISIBLE){
            val animation = AnimationUtil.getAlpha(layIntro, 350, 1f, 0f)
            if (animation != null){
                animation.addListener(object : Animator.AnimatorListener{
                    override fun onAnimationStart(p0: Animator) {
                    }
                    override fun onAnimationRepeat(p0: Animator) {
                    }
                    override fun onAnimationEnd(p0: Animator) {
                        layIntro.visibility = View.GONE
                    }
                    override fun onAnimationCancel(p0: Animator) {
                        layIntro.visibility = View.GONE
                    }
                })
                animation.start()
            }else {
                layIntro.visibility = View.GONE
            }
        }
    }
    override fun exitAppAction() {
        // Example: a press at 10000 with back at 0 shows the toast and sets back to 10000. A press
        // at 11500 is not past 12000, so the activity finishes. A press at 12500 would restart the
        // cycle.
        if(System.currentTimeMillis() > back + 2000) {
            back = System.currentTimeMillis()
            showCenterToast(R.string.backkey_finish)
        } else {
            hideCenterToast()
            finish()
        }
    }

    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Reads the "smsCode" extra and ignores broadcasts without it. Each code is passed to
            // a new SmsRetrieverInterface bound to the current WebView.
            val code = intent?.getStringExtra("smsCode")
            code?.let { SmsRetrieverInterface(this@MainActivity, mWebView).onSmsReceived(code) }
        }
    }

    override fun onResume() {
        super.onResume()
        // The action string must match the one the sender broadcasts through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, IntentFilter("SMS_CODE_RECEIVED"))
        onForeground()
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
