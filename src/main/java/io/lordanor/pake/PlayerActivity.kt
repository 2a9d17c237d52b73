/*
 * Hosts one full-screen WebView and sends every main-frame navigation, popup, download and file
 * request through NavigationPolicy. PLAYER destinations load in place, BROWSER ones go to an
 * external app (after a confirmation dialog when no user gesture was involved), and BLOCKED ones
 * only show a toast. The last path the policy accepts is kept in the activity's private
 * preferences under last_player_path and passed back through policy.restore at start-up, on retry
 * and for the browser button. Failures show an overlay panel, back presses and resumes are first
 * offered to the page as DOM events, and file picking and image saving use two request codes
 * answered in onActivityResult. Once disposeWebView runs, rendererDestroyed stays true and later
 * handlers leave the WebView alone.
 */
package io.lordanor.pake

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.DocumentsContract
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import java.net.HttpURLConnection
import java.net.URL

class PlayerActivity : Activity() {
  private lateinit var webView: WebView
  private lateinit var progress: ProgressBar
  private lateinit var errorPanel: LinearLayout
  /**
   * Pending callback from a page file input; WebView expects one answer (a URI array or null), so
   * every path that replaces or drops it calls onReceiveValue first.
   */
  private var fileCallback: ValueCallback<Array<Uri>>? = null
  /**
   * Non-null while the create-document screen is open; chooseImageDestination refuses a second
   * save until onActivityResult clears it.
   */
  private var pendingImageURL: String? = null
  /**
   * Set by showFailure and cleared in onPageStarted; while true, onPageFinished neither stores the
   * path nor flushes cookies.
   */
  private var pageFailed = false
  /**
   * False until the first onResume, so the resume event reaches the page only on returns, not at
   * launch.
   */
  private var hasResumed = false
  /**
   * Set once in disposeWebView and never reset; after that webView is destroyed and must not be
   * touched.
   */
  private var rendererDestroyed = false
  /**
   * True while the background download in saveImage runs; cleared on the UI thread when it ends.
   */
  private var savingImage = false
  /**
   * Popups from onCreateWindow not yet routed or destroyed; removing a popup from this set is what
   * lets exactly one handler act on it.
   */
  private val popupViews = mutableSetOf<WebView>()
  /**
   * Retry target from the last main-frame failure, already passed through savedPath and restore;
   * null when the failure had no URL or savedPath returned null.
   */
  private var failedURL: String? = null
  private val policy = NavigationPolicy("https://www.home-host.example")

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WebView.setWebContentsDebuggingEnabled(false)

    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.rgb(25, 25, 25))
    }
    // Put all content inside the system-bar safe area.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
      root.setOnApplyWindowInsetsListener { view, insets ->
        val systemSafe = insets.getInsets(
          WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
        )
        // When a keyboard is visible, add its insets without double counting
        // the navigation-bar inset already represented by systemSafe.
        val keyboardSafe = insets.getInsets(WindowInsets.Type.ime())
        // Bottom padding takes the larger of the bar and keyboard insets, e.g. a 48px navigation
        // bar with an 800px keyboard pads 800, not 848.
        view.setPadding(
          systemSafe.left,
          systemSafe.top,
          systemSafe.right,
          maxOf(systemSafe.bottom, keyboardSafe.bottom),
        )
        // Consuming the insets keeps them from reaching the children, so the WebView does not pad
        // itself a second time.
        WindowInsets.CONSUMED
      }
    }
    webView = WebView(this)
    // The WebView fills the padded root.
    root.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
    // Added after the WebView so the 3dp bar draws on top of it, pinned to the top edge.
    root.addView(progress, FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP))
    errorPanel = buildFailurePanel()
    errorPanel.visibility = View.GONE
    // Added last so that, when visible, it covers both the WebView and the progress bar.
    root.addView(errorPanel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    setContentView(root)
    // Runs after progress and errorPanel are assigned, because the clients installed here
    // reference those lateinit fields.
    configureWebView()
    // On API 33 and above back goes through this callback; older versions reach handleBack through
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      onBackInvokedDispatcher.registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
      ) { handleBack() }
    }
    // The stored path may be null; policy.restore turns whatever is stored into the URL that is
    // loaded.
    val restorePath = getPreferences(MODE_PRIVATE).getString("last_player_path", null)
    webView.loadUrl(policy.restore(restorePath))
  }

  /**
   * Applies the WebView settings and cookie rules, then installs the clients that route
   * navigations, failures, popups, file choosers and downloads back into the activity's methods.
   */
  private fun configureWebView() {
    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      useWideViewPort = true
      setSupportZoom(true)
      builtInZoomControls = true
      displayZoomControls = false
      allowFileAccess = false
      allowContentAccess = true
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      setSupportMultipleWindows(true)
      javaScriptCanOpenWindowsAutomatically = false
      mediaPlaybackRequiresUserGesture = true
      // Appends tokens to the default user agent instead of replacing it.
      userAgentString = "$userAgentString PakePlayer/1.0 (Android; beta) " +
        "PakeBuild/9 PakeSource/4337d9cc8bfd2d1ddef0b8635be6084b18d29c1b " +
        "PakePageZoom/2"
    }
    // Accept first-party cookies only.
    CookieManager.getInstance().apply {
      setAcceptCookie(true)
      setAcceptThirdPartyCookies(webView, false)
    }
    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
      ): Boolean {
        // Subframe navigations are left to WebView; only top-level loads are routed.
        if (!request.isForMainFrame) return false
        // routeNavigation returns false only for PLAYER, letting WebView load it; every other
        // destination is handled here and the load is cancelled.
        return routeNavigation(request.url.toString(), request.hasGesture())
      }

      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Also catches main-frame loads that never pass through shouldOverrideUrlLoading, such as
        // loadUrl calls and redirects.
        if (url == null || policy.destination(url) != NavigationPolicy.Destination.PLAYER) {
          // Stop a disallowed page before it renders.
          view.stopLoading()
          // A null failure URL makes the retry button fall back to safeCurrentURL.
          showFailure(null)
          return
        }
        // Cleared at the start of each allowed load, before any error callback for it, so
        // onPageFinished can rely on the flag.
        pageFailed = false
        errorPanel.visibility = View.GONE; progress.visibility = View.VISIBLE
      }

      override fun onPageFinished(view: WebView, url: String?) {
        progress.visibility = View.GONE
        if (!pageFailed && url != null) {
          // Only paths that savedPath accepts are stored; a null result leaves the previous value
          // in place.
          policy.savedPath(url)?.let {
            getPreferences(MODE_PRIVATE).edit().putString("last_player_path", it).apply()
          }
          CookieManager.getInstance().flush()
        }
      }

      // Also records history changes that do not go through onPageFinished, so the stored path
      // follows in-page navigation; a failed page is not stored.
      override fun doUpdateVisitedHistory(
        view: WebView,
        url: String?,
        isReload: Boolean,
      ) {
        if (!pageFailed) url?.let {
          policy.savedPath(it)?.let { path ->
            getPreferences(MODE_PRIVATE).edit().putString("last_player_path", path).apply()
          }
        }
      }

      override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
      ) {
        if (request.isForMainFrame) showFailure(request.url.toString())
      }

      override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
      ) {
        // Only an HTTP status of 400 or above on the top document counts; a failing image leaves
        // the page as it is.
        if (request.isForMainFrame && response.statusCode >= 400) {
          showFailure(request.url.toString())
        }
      }

      override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
      ) {
        // Never continue after TLS validation failure. A subresource failure
        // must not replace the otherwise working document.
        handler.cancel()
        // Comparing with the current document URL separates a main-document failure from a
        // subresource one.
        if (error.url == view.url) showFailure(error.url)
      }

      override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
      ): Boolean {
        // Returning true keeps the app process alive after the renderer crash; the dead view is
        // torn down and recreate builds a fresh activity with a new WebView.
        disposeWebView()
        recreate()
        return true
      }
    }
    webView.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView, newProgress: Int) {
        progress.progress = newProgress
      }

      override fun onPermissionRequest(request: PermissionRequest) {
        // Deny every permission the page asks for.
        request.deny()
      }

      override fun onShowFileChooser(
        view: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
      ): Boolean {
        // An earlier chooser that was never answered gets null first, since WebView waits on each
        // callback.
        fileCallback?.onReceiveValue(null)
        fileCallback = filePathCallback
        return try {
          val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // acceptTypes can hold comma lists and extensions; only entries containing a slash
            // survive, e.g. ["image/png, .jpg", ""] becomes ["image/png"].
            val accepted = fileChooserParams.acceptTypes
              .flatMap { it.split(',') }
              .map(String::trim).filter { it.contains('/') }
            type = when {
              accepted.isEmpty() -> "*/*"
              accepted.all { it.startsWith("image/") } -> "image/*"
              else -> "*/*"
            }
            if (accepted.isNotEmpty()) {
              putExtra(Intent.EXTRA_MIME_TYPES, accepted.toTypedArray())
            }
            putExtra(
              Intent.EXTRA_ALLOW_MULTIPLE,
              fileChooserParams.mode ==
                FileChooserParams.MODE_OPEN_MULTIPLE,
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }
          startActivityForResult(intent, FILE_PICKER)
          true
        } catch (_: ActivityNotFoundException) {
          fileCallback?.onReceiveValue(null)
          fileCallback = null
          Toast.makeText(
            this@PlayerActivity, "没有可用的文件选择器，请稍后重试",
            Toast.LENGTH_LONG,
          ).show()
          // Still returns true because the callback has already been answered with null.
          true
        }
      }

      override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
      ): Boolean {
        val popupWebView = WebView(this@PlayerActivity)
        popupWebView.settings.apply {
          // The popup runs no script; it exists only to catch the first URL the opener sends it,
          // which handlePopup then routes.
          javaScriptEnabled = false
          allowFileAccess = false
          allowContentAccess = false
          mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Tracked so disposeWebView can destroy it and so handlePopup acts on it only once.
        popupViews.add(popupWebView)
        popupWebView.webViewClient = object : WebViewClient() {
          override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
          ): Boolean {
            // Whichever of this hook or onPageStarted fires first removes the popup from
            // popupViews; the later call then returns early.
            handlePopup(view, request.url.toString(), isUserGesture)
            return true
          }

          override fun onPageStarted(
            view: WebView,
            url: String?,
            favicon: Bitmap?,
          ) {
            // about:blank is the popup's initial page; any real URL is routed.
            if (url != null && url != "about:blank") {
              handlePopup(view, url, isUserGesture)
            }
          }

          override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail,
          ): Boolean {
            // Destroyed here only if it was still tracked, which avoids destroying it twice.
            if (popupViews.remove(view)) view.destroy()
            return true
          }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = popupWebView
        resultMsg.sendToTarget()
        return true
      }
    }
    // Only URLs accepted by isGeneratedImageDownload are saved; every other download opens a
    // dialog that can send the current page to the browser.
    webView.setDownloadListener { url, _, _, mimeType, _ ->
      if (policy.isGeneratedImageDownload(url)) {
        chooseImageDestination(url, mimeType)
      } else {
        AlertDialog.Builder(this)
          .setTitle("下载与导出")
          .setMessage("请在系统浏览器登录后使用原有下载入口。当前容器尚未完成文件导出验证。")
          .setPositiveButton("在浏览器打开") { _, _ ->
            openBrowser(safeCurrentURL(), true)
          }
          .setNegativeButton("返回", null).show()
      }
    }
  }

  /**
   * Unsupported MIME types return before any state changes; pendingImageURL is set before
   * launching so onActivityResult can pair the chosen URI with this URL.
   */
  private fun chooseImageDestination(url: String, mimeType: String) {
    if (pendingImageURL != null || savingImage) return
    val extension = when (mimeType) {
      "image/png" -> "png"; "image/jpeg" -> "jpg"; "image/webp" -> "webp"
      else -> return
    }
    pendingImageURL = url
    try {
      startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = mimeType
        putExtra(Intent.EXTRA_TITLE, "生成图片.$extension")
      }, IMAGE_SAVE)
    } catch (_: ActivityNotFoundException) {
      pendingImageURL = null
      Toast.makeText(this, "系统文件保存不可用", Toast.LENGTH_LONG).show()
    }
  }

  private fun saveImage(url: String, destination: Uri) {
    // The policy check is repeated here, and only content URIs are written to.
    if (!policy.isGeneratedImageDownload(url) ||
      destination.scheme != "content"
    ) return
    // Cookies are read on the calling thread, before the worker starts.
    val cookies = CookieManager.getInstance().getCookie(url)
    savingImage = true
    Thread {
      var connection: HttpURLConnection? = null
      val result = runCatching {
        connection = (URL(url).openConnection() as HttpURLConnection).apply {
          // Redirects could leave the domain that may legitimately receive the
          // session cookie. Treat them as failures.
          instanceFollowRedirects = false
          // Both timeouts are 240 seconds.
          connectTimeout = 240_000
          readTimeout = 240_000
          if (!cookies.isNullOrEmpty()) setRequestProperty("Cookie", cookies)
        }
        // Any status other than 200 fails, including a 3xx, since redirects are not followed.
        check(connection!!.responseCode == HttpURLConnection.HTTP_OK)
        // Parameters are dropped, e.g. "image/png; charset=x" becomes "image/png".
        val mimeType = connection!!.contentType?.substringBefore(';')
        check(mimeType in listOf("image/png", "image/jpeg", "image/webp"))
        connection!!.inputStream.use { input ->
          contentResolver.openOutputStream(destination, "wt")
            ?.use { input.copyTo(it) } ?: error("No output")
        }
      }
      // Disconnects on both success and failure, after runCatching has caught any exception.
      connection?.disconnect()
      if (result.isFailure) {
        runCatching {
          // On any failure the created document, possibly partly written, is deleted; errors from
          // the delete are ignored.
          DocumentsContract.deleteDocument(contentResolver, destination)
        }
      }
      runOnUiThread {
        savingImage = false
        // savingImage is cleared even if the activity is gone, but the toast is skipped.
        if (isDestroyed) return@runOnUiThread
        Toast.makeText(
          this,
          if (result.isSuccess) "图片已保存"
          else "保存失败，请返回图库重试",
          Toast.LENGTH_LONG,
        ).show()
      }
    }.start()
  }

  /**
   * Routes the first URL a popup requests, then destroys the popup. A PLAYER URL loads in the main
   * WebView directly after a gesture and otherwise only after confirmation.
   */
  fun handlePopup(popup: WebView, url: String, userGesture: Boolean) {
    if (!popupViews.remove(popup)) return
    popup.stopLoading()
    when (policy.destination(url)) {
      NavigationPolicy.Destination.PLAYER -> {
        if (userGesture) webView.loadUrl(url) else confirmPlayerNavigation(url)
      }
      NavigationPolicy.Destination.BROWSER -> openBrowser(url, userGesture)
      NavigationPolicy.Destination.BLOCKED -> showBlockedLink()
    }
    // Destroy after WebView has returned from these callbacks.
    webView.post { popup.destroy() }
  }

  /**
   * Returns the shouldOverrideUrlLoading answer: false lets WebView load, true means the URL was
   * handled here.
   */
  private fun routeNavigation(url: String, userGesture: Boolean): Boolean =
    when (policy.destination(url)) {
      NavigationPolicy.Destination.PLAYER -> false
      NavigationPolicy.Destination.BROWSER -> {
        openBrowser(url, userGesture); true
      }
      NavigationPolicy.Destination.BLOCKED -> {
        showBlockedLink(); true
      }
    }

  private fun confirmPlayerNavigation(url: String) {
    AlertDialog.Builder(this)
      .setTitle("打开玩家页面？")
      .setMessage("网页请求打开新的页面。")
      .setPositiveButton("打开") { _, _ -> webView.loadUrl(url) }
      .setNegativeButton("取消", null)
      .show()
  }

  private fun openBrowser(url: String, userGesture: Boolean) {
    // Checked again because some callers, such as the browser buttons, pass URLs that were never
    // routed.
    if (policy.destination(url) == NavigationPolicy.Destination.BLOCKED) {
      showBlockedLink(); return
    }
    val open = {
      try {
        startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE),
        )
      } catch (_: ActivityNotFoundException) {
        Toast.makeText(this, "没有可用的浏览器", Toast.LENGTH_LONG).show()
      }
    }
    // Without a user gesture the host is shown in a dialog and the browser opens only if the user
    // confirms.
    if (userGesture) open() else {
      val host = Uri.parse(url).host
      AlertDialog.Builder(this)
        .setTitle("在系统浏览器打开？")
        .setMessage("网页请求前往 $host。浏览器可能需要单独登录。")
        .setPositiveButton("打开") { _, _ -> open() }
        .setNegativeButton("取消", null)
        .show()
    }
  }

  private fun showBlockedLink() {
    Toast.makeText(
      this,
      "此链接暂不支持，请使用网页提供的 HTTPS 入口",
      Toast.LENGTH_LONG,
    ).show()
  }

  /**
   * Builds the full-screen failure overlay: a message, a retry button, a browser button and a
   * small version label.
   */
  private fun buildFailurePanel(): LinearLayout {
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(dp(28), dp(28), dp(28), dp(28))
      setBackgroundColor(Color.rgb(25, 25, 25))
      addView(TextView(this@PlayerActivity).apply {
        text = "暂时无法连接帕克\n请检查网络，然后重试。"
        textSize = 18f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
      })
      addView(Button(this@PlayerActivity).apply {
        text = "重试"
        setOnClickListener {
          visibility = View.VISIBLE
          // Retries the failed URL only if it is still a PLAYER destination; otherwise the current
          // or stored path is restored.
          val url =
            failedURL?.takeIf { policy.destination(it) == NavigationPolicy.Destination.PLAYER }
              ?: safeCurrentURL()
          webView.loadUrl(url)
        }
      })
      addView(Button(this@PlayerActivity).apply {
        text = "在浏览器打开"
        setOnClickListener { openBrowser(safeCurrentURL(), true) }
      })
      addView(TextView(this@PlayerActivity).apply {
        text = "beta · 1.0 (9)\n4337d9cc8bfd2d1ddef0b8635be6084b18d29c1b"
        textSize = 12f
        gravity = Gravity.CENTER
        setTextColor(Color.LTGRAY)
      })
    }
  }

  /**
   * Never reads webView after disposal. It falls back from the current URL to the stored path and
   * always passes the result through restore.
   */
  private fun safeCurrentURL(): String {
    val current = if (rendererDestroyed) null else webView.url
    val path = current?.let(policy::savedPath)
      ?: getPreferences(MODE_PRIVATE).getString("last_player_path", null)
    return policy.restore(path)
  }

  private fun showFailure(url: String?) {
    pageFailed = true
    // The URL is normalised through savedPath and restore, so a URL the policy rejects leaves
    // failedURL null.
    failedURL = url?.let(policy::savedPath)?.let(policy::restore)
    progress.visibility = View.GONE
    errorPanel.visibility = View.VISIBLE
  }

  // Redraw the page after a configuration change.
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    if (rendererDestroyed) return
    webView.invalidate()
  }

  override fun onResume() {
    super.onResume()
    if (rendererDestroyed) return
    // Resume the WebView before notifying the page.
    webView.onResume()
    // Skipped on the first resume and when the page is not a PLAYER destination; a null URL is
    // checked as an empty string.
    if (hasResumed && policy.destination(webView.url ?: "") ==
      NavigationPolicy.Destination.PLAYER
    ) {
      webView.evaluateJavascript(
        "window.dispatchEvent(new Event('pake:app-resume'));",
        null,
      )
    }
    hasResumed = true
  }

  override fun onPause() {
    // Persist cookies before the activity goes to the background.
    CookieManager.getInstance().flush()
    // Cookies are flushed even when the WebView is already destroyed.
    if (!rendererDestroyed) webView.onPause()
    super.onPause()
  }

  @Deprecated("Used only on Android 10–12; newer Android uses OnBackInvokedDispatcher")
  override fun onBackPressed() {
    handleBack()
  }

  /**
   * Gives the page a chance to handle back; with the failure panel showing, back closes the
   * activity.
   */
  private fun handleBack() {
    if (rendererDestroyed) return
    if (errorPanel.visibility == View.VISIBLE) {
      finish()
      return
    }
    // dispatchEvent returns false when a listener cancels the event, so the script yields true
    // exactly when the page handled back.
    val script =
      "!window.dispatchEvent(new Event('pake:app-back',{cancelable:true}));"
    // The result arrives JSON-encoded, so a cancelled event gives the string "true"; anything
    // else, including "null", falls through to history or finish.
    webView.evaluateJavascript(script) { result ->
      if (rendererDestroyed) return@evaluateJavascript
      // A page that cancelled the event handles back itself.
      if (result != "true") {
        if (webView.canGoBack()) webView.goBack() else finish()
      }
    }
  }

  @Deprecated("Framework file picker callback")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == IMAGE_SAVE) {
      val url = pendingImageURL
      pendingImageURL = null
      // A cancelled save or missing URI skips the download and leaves nothing to clean up.
      val uri = if (resultCode == RESULT_OK) data?.data else null
      if (url != null && uri != null) saveImage(url, uri)
      return
    }
    if (requestCode != FILE_PICKER) return
    // The picker was cancelled: release the pending callback.
    if (resultCode != RESULT_OK) {
      fileCallback?.onReceiveValue(null); fileCallback = null; return
    }
    // The callback is missing if the activity was recreated or disposed while the picker was open,
    // so the result cannot be delivered.
    if (fileCallback == null) {
      Toast.makeText(this, "页面已恢复，请重新选择图片或文件", Toast.LENGTH_LONG).show()
      return
    }
    val uris = mutableListOf<Uri>()
    // A single pick arrives in data and a multiple pick in clipData; distinct removes a URI
    // reported in both.
    data?.data?.let(uris::add)
    data?.clipData?.let { clip ->
      for (index in 0 until clip.itemCount) uris += clip.getItemAt(index).uri
    }
    val distinctUris = uris.distinct()
    val readableUris = distinctUris.filter { uri ->
      uri.scheme == "content" && runCatching {
        // A URI counts as readable only if it is a content URI that opens for reading; an
        // exception or a null descriptor counts as unreadable.
        contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
      }.getOrDefault(false)
    }
    // All or nothing: if any chosen file is unreadable, or none was returned, the page receives
    // null.
    if (readableUris.size == distinctUris.size && readableUris.isNotEmpty()) {
      fileCallback?.onReceiveValue(readableUris.toTypedArray())
    } else {
      fileCallback?.onReceiveValue(null)
      Toast.makeText(this, "无法读取所选图片，请先下载到本机，再从文件中选择", Toast.LENGTH_LONG).show()
    }
    fileCallback = null
  }

  override fun onDestroy() {
    disposeWebView()
    super.onDestroy()
  }

  /**
   * Idempotent through rendererDestroyed, so the crash handler and onDestroy can both call it.
   */
  private fun disposeWebView() {
    if (rendererDestroyed) return
    rendererDestroyed = true
    fileCallback?.onReceiveValue(null)
    fileCallback = null
    popupViews.forEach(WebView::destroy)
    popupViews.clear()
    (webView.parent as? ViewGroup)?.removeView(webView)
    webView.destroy()
  }

  /**
   * Truncates toward zero, e.g. 3dp at density 2.75 gives 8 pixels.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  companion object {
    // Request codes that onActivityResult uses to tell the file picker from the image save.
    private const val FILE_PICKER = 100
    private const val IMAGE_SAVE = 101
  }
}
