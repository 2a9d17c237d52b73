/*
 * Robolectric tests of PlayerActivity, the launcher activity that hosts one WebView. Each test
 * launches it through the launcher intent and then drives the WebView's client, chrome client and
 * download listener by hand through Robolectric shadows. It checks the activity's reply: the URL
 * loaded, intents started or started for a result, dialogs, toasts, the failure panel and the
 * stored player path. Documents serves as the content provider, so picker and save results point
 * at real files in a temporary folder. The main looper is idled wherever the activity posts work.
 * One test sends real HTTPS through MockWebServer acting as a proxy.
 */
package io.lordanor.pake

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** A document provider for the tests: files of a temporary folder; deletions are recorded. */
class Documents : ContentProvider() {
  /**
   * Reports a successful start; there is nothing to prepare.
   */
  override fun onCreate() = true
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    // Only document deletion is acted on: the URI taken from the extras is recorded so a test can
    // check that a failed save removed its document. Any other method is ignored.
    if (method == DocumentsContract.METHOD_DELETE_DOCUMENT) deleted += extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
    return null
  }
  /**
   * Every other provider operation answers null or zero.
   */
  override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

  companion object {
    /**
     * Kept in the companion so the provider instance Robolectric creates and the test code share
     * one folder and one deletion list.
     */
    val dir: File = Files.createTempDirectory("documents").toFile()
    val deleted = mutableListOf<Uri>()
    /**
     * openFile maps the last segment of this URI back to a file in dir. The "documents" authority
     * is the one passed to setupContentProvider.
     */
    fun uri(name: String): Uri = Uri.parse("content://documents/$name")
  }
}

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
  private val origin = "https://www.home-host.example"
  private val app = RuntimeEnvironment.getApplication()
  private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
  /**
   * Kept so tests can pause, resume or change the configuration of the same activity.
   */
  private lateinit var controller: ActivityController<PlayerActivity>
  private lateinit var activity: PlayerActivity
  private lateinit var root: ViewGroup
  private lateinit var webView: WebView
  /**
   * These getters read the shadow or view on each use, so they follow webView after bind() points
   * it at a recreated activity.
   */
  private val client get() = shadowOf(webView).webViewClient
  private val chrome get() = shadowOf(webView).webChromeClient
  /**
   * The root layout's children are taken in the order WebView, progress bar, failure panel.
   */
  private val panel get() = root.getChildAt(2) as LinearLayout
  private val loaded get() = shadowOf(webView).lastLoadedUrl
  /**
   * Reads the activity's own preferences (mode 0) under the key the activity stores the player
   * path in.
   */
  private val stored get() = activity.getPreferences(0).getString("last_player_path", null)
  private val answers = mutableListOf<List<Uri>?>()
  /**
   * Every chooser answer is appended, with null kept as null, so tests can count answers and see
   * which were empty.
   */
  private val chooserCallback = ValueCallback<Array<Uri>> { answers += it?.toList() }

  private fun launch() {
    // setup() creates, starts, resumes and shows the activity, so the WebView has already loaded
    // its start URL when the test begins.
    controller = Robolectric.buildActivity(PlayerActivity::class.java, launcher).setup()
    bind()
  }

  private fun bind() {
    activity = controller.get()
    // The first child of android.R.id.content is the activity's root layout, and its first child
    // is the WebView.
    root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    webView = root.getChildAt(0) as WebView
  }

  /**
   * Runs everything queued on the main looper, such as dialog actions, popup clean-up and activity
   * recreation.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * A GET request that is never a redirect and has no headers. mainFrame and gesture choose which
   * routing branch the client takes.
   */
  private fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /**
   * Accept types are passed through as given, so one entry may hold a comma-separated list such as
   * "image/png, .jpg".
   */
  private fun chooser(vararg types: String, multiple: Boolean = false) = object : FileChooserParams() {
    override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
    override fun getAcceptTypes() = arrayOf(*types)
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent()
  }

  /**
   * The chrome client must accept the window request and put a new WebView into the transport
   * carried by the message; that popup is returned.
   */
  private fun popup(gesture: Boolean): WebView {
    val transport = webView.WebViewTransport()
    assertTrue(chrome.onCreateWindow(webView, false, gesture, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
    return transport.webView!!
  }

  private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

  /**
   * Clicks the latest dialog's positive button, then idles so the action it posts runs.
   */
  private fun confirm() {
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
  }

  /**
   * Consumes the next started intent. A browser hand-off is ACTION_VIEW with the URL as data and
   * the browsable category.
   */
  private fun assertBrowsed(url: String) {
    val intent = started()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(url, intent.dataString)
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
  }

  /**
   * Writes the file's own name as its content, so Documents.openFile can read it, and returns its
   * content URI.
   */
  private fun writeDocument(name: String) = File(Documents.dir, name).writeText(name).let { Documents.uri(name) }

  /**
   * Each call removes the intent it returns from the shadow's queue, so null means nothing further
   * was started.
   */
  private fun started() = shadowOf(activity).nextStartedActivity

  private fun forResult() = shadowOf(activity).nextStartedActivityForResult

  /**
   * Delivers a result for an intent the activity started for a result, the way a picker app would.
   */
  private fun answer(request: IntentForResult, code: Int, data: Intent?) = shadowOf(activity).receiveResult(request.intent, code, data)

  private fun toast() = ShadowToast.getTextOfLatestToast()

  /**
   * Fires the WebView's download listener directly, with empty user agent and content disposition
   * and zero length. Only the MIME type and URL vary between tests.
   */
  private fun download(type: String, url: String = "$origin/api/images/abc?download=1") =
    shadowOf(webView).downloadListener.onDownloadStart(url, "", "", type, 0)

  @Test
  fun launcherOpensDarkFullScreenPlayerAtTheRoot() {
    // The launcher intent must resolve to PlayerActivity, and its manifest label is checked as
    // text.
    val entry = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
    assertEquals(PlayerActivity::class.java.name, entry.name)
    assertEquals("帕克", entry.loadLabel(app.packageManager))
    launch()
    assertNull(activity.actionBar)
    assertEquals(Color.rgb(25, 25, 25), (root.background as ColorDrawable).color)
    val bar = root.getChildAt(1) as ProgressBar
    // The progress bar is 3 dp tall, multiplied by density and truncated; at density 1.0 that is 3
    // px.
    assertEquals((3 * activity.resources.displayMetrics.density).toInt(), bar.layoutParams.height)
    assertEquals(View.GONE, panel.visibility)
    assertTrue(webView.settings.javaScriptEnabled && !webView.settings.allowFileAccess)
    // The expected user agent is the default string with this exact suffix appended.
    assertTrue(webView.settings.userAgentString.endsWith(
      " PakePlayer/1.0 (Android; beta) PakeBuild/9 PakeSource/4337d9cc8bfd2d1ddef0b8635be6084b18d29c1b PakePageZoom/2",
    ))
    assertTrue(CookieManager.getInstance().acceptCookie())
    // First-party cookies are accepted; third-party cookies are off for this WebView.
    assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView))
    // With nothing stored yet, the start URL is the origin root.
    assertEquals("$origin/", loaded)
  }

  @Test
  fun mainFrameLinksLoadGoToTheBrowserOrAreBlocked() {
    launch()
    // Returning false leaves the load to the WebView. This holds for a same-origin player URL and
    // for a sub-frame going elsewhere, and neither starts an intent.
    assertFalse(client.shouldOverrideUrlLoading(webView, request("$origin/pake/song")))
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/", mainFrame = false)))
    assertNull(started())
    // A browser route on the home origin goes straight to the browser without a dialog.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("$origin/pake-beta/recharge")))
    assertBrowsed("$origin/pake-beta/recharge")
    // With no user gesture, an external link is consumed but held behind a dialog naming its host.
    // The browser starts only after confirmation.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/a", gesture = false)))
    assertNull(started())
    assertTrue(shadowOf(dialog()).message.contains("other.example"))
    confirm()
    assertBrowsed("https://other.example/a")
    // A blocked URL is consumed and shows a toast, and no intent is started.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)")))
    assertEquals("此链接暂不支持，请使用网页提供的 HTTPS 入口", toast())
    assertNull(started())
    // checkActivities(true) makes starting an unresolvable intent fail, so the next external link
    // reaches the no-browser toast.
    shadowOf(app).checkActivities(true)
    client.shouldOverrideUrlLoading(webView, request("https://other.example/"))
    assertEquals("没有可用的浏览器", toast())
  }

  @Test
  fun finishedPlayerPagesAreRememberedForTheNextLaunch() {
    launch()
    // Starting a page off the home origin shows the failure panel, and starting a player page
    // hides it again.
    client.onPageStarted(webView, "https://other.example/", null)
    assertEquals(View.VISIBLE, panel.visibility)
    client.onPageStarted(webView, "$origin/pake/song/1", null)
    assertEquals(View.GONE, panel.visibility)
    // A finished player page is stored by its path alone.
    client.onPageFinished(webView, "$origin/pake/song/1")
    assertEquals("/pake/song/1", stored)
    // test-share pages are stored neither when they finish nor on a history update, so the earlier
    // path stays.
    client.onPageFinished(webView, "$origin/test-share/1")
    client.doUpdateVisitedHistory(webView, "$origin/test-share/1", false)
    assertEquals("/pake/song/1", stored)
    // History updates also store the path, and a later launch restores it instead of the root.
    client.doUpdateVisitedHistory(webView, "$origin/pake/song/2", false)
    assertEquals("/pake/song/2", stored)
    launch()
    assertEquals("$origin/pake/song/2", loaded)
  }

  @Test
  fun failurePanelRetriesOpensTheBrowserAndFinishesOnBack() {
    launch()
    // A main-frame HTTP error shows the panel. While the panel is showing, history updates store
    // nothing.
    client.onReceivedHttpError(webView, request("$origin/pake/song?x=1#y"), WebResourceResponse(null, null, 404, "Not Found", null, null))
    assertEquals(View.VISIBLE, panel.visibility)
    client.doUpdateVisitedHistory(webView, "$origin/pake/song", false)
    assertNull(stored)
    // The panel's fourth child begins with channel, version and build, here "beta · 1.0 (9)".
    assertTrue((panel.getChildAt(3) as TextView).text.startsWith("beta · 1.0 (9)"))
    (panel.getChildAt(1) as Button).performClick()
    // The second child retries; it loaded the failed page as "$origin/pake/song", without query or
    // fragment.
    assertEquals("$origin/pake/song", loaded)
    // A later page start elsewhere does not change what retry loads.
    client.onPageStarted(webView, "https://other.example/", null)
    (panel.getChildAt(1) as Button).performClick()
    assertEquals("$origin/pake/song", loaded)
    (panel.getChildAt(2) as Button).performClick()
    // The third child opens the browser at that same URL.
    assertBrowsed("$origin/pake/song")
    // Back while the panel shows finishes the activity instead of consulting the page.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun onlyMainDocumentFailuresShowThePanel() {
    launch()
    val error = object : WebResourceError() {
      override fun getErrorCode() = -2
      override fun getDescription() = "lookup"
    }
    var cancelled = 0
    val handler = object : SslErrorHandler() {
      override fun cancel() { cancelled++ }
    }
    val certificate = SslCertificate("www.home-host.example", "issuer", Date(), Date())
    // Sub-resource network and HTTP errors leave the panel hidden.
    client.onReceivedError(webView, request("$origin/a.png", mainFrame = false), error)
    client.onReceivedHttpError(webView, request("$origin/a.png", mainFrame = false), WebResourceResponse(null, null, 500, "Error", null, null))
    // Every SSL error is cancelled. Only one whose URL is the main page (the origin root) shows
    // the panel, so cancelled reaches 2 while the panel appears once.
    client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "$origin/a.png"))
    assertEquals(1, cancelled)
    assertEquals(View.GONE, panel.visibility)
    client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "$origin/"))
    assertEquals(2, cancelled)
    assertEquals(View.VISIBLE, panel.visibility)
    // A later main-frame network error keeps the panel visible after a new page start.
    client.onPageStarted(webView, "$origin/", null)
    client.onReceivedError(webView, request("$origin/"), error)
    assertEquals(View.VISIBLE, panel.visibility)
  }

  @Test
  fun backIsOfferedToThePageBeforeHistoryAndFinish() {
    launch()
    val shadow = shadowOf(webView)
    // Two history entries let the WebView go back once.
    shadow.pushEntryToHistory("$origin/a")
    shadow.pushEntryToHistory("$origin/b")
    activity.onBackPressed()
    // Back first evaluates this script. It returns the negation of dispatchEvent, so "true" means
    // a page listener cancelled the event and the activity does nothing more.
    assertEquals("!window.dispatchEvent(new Event('pake:app-back',{cancelable:true}));", shadow.lastEvaluatedJavascript)
    shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true")
    assertEquals(0, shadow.goBackInvocations)
    activity.onBackPressed()
    // "false" means the event was not cancelled, so the WebView goes back one entry.
    shadow.lastEvaluatedJavascriptCallback.onReceiveValue("false")
    assertEquals(1, shadow.goBackInvocations)
    assertFalse(activity.isFinishing)
    activity.onBackPressed()
    // Here "null", with no earlier entry left, finishes the activity.
    shadow.lastEvaluatedJavascriptCallback.onReceiveValue("null")
    assertTrue(activity.isFinishing)
  }

  @Test
  fun resumeNotifiesThePageOnlyOnReturnAndPauseSuspendsTheWebView() {
    launch()
    // The resume during launch sends no event to the page; only a resume after a pause does.
    assertNull(shadowOf(webView).lastEvaluatedJavascript)
    controller.pause()
    // Pausing the activity also pauses the WebView.
    assertTrue(shadowOf(webView).wasOnPauseCalled())
    controller.resume()
    assertEquals("window.dispatchEvent(new Event('pake:app-resume'));", shadowOf(webView).lastEvaluatedJavascript)
  }

  @Test
  fun fileInputGetsTheReadableDocumentsEachOnce() {
    Robolectric.setupContentProvider(Documents::class.java, "documents")
    launch()
    assertTrue(chrome.onShowFileChooser(webView, chooserCallback, chooser("image/png, .jpg", "image/webp", multiple = true)))
    val picker = forResult()
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    assertEquals("image/*", picker.intent.type)
    assertEquals(listOf("image/png", "image/webp"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    val (a, b) = listOf(writeDocument("a"), writeDocument("b"))
    // The data URI repeats the first clip item, yet the callback receives a and b once each, in
    // order.
    val data = Intent().setData(a).apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
    answer(picker, Activity.RESULT_OK, data)
    assertEquals(listOf(listOf(a, b)), answers)
  }

  @Test
  fun fileInputGetsNullWhenNothingReadableComesBack() {
    Robolectric.setupContentProvider(Documents::class.java, "documents")
    launch()
    chrome.onShowFileChooser(webView, chooserCallback, chooser("image/png", "text/plain"))
    val mixed = forResult().intent
    assertEquals("*/*", mixed.type)
    assertFalse(mixed.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
    // Opening a second chooser while one is pending answers the first with null and starts a new
    // picker.
    chrome.onShowFileChooser(webView, chooserCallback, chooser())
    assertEquals(listOf(null), answers)
    val picker = forResult()
    // A document that cannot be opened gives a null answer plus a toast, so answers now holds two
    // nulls.
    answer(picker, Activity.RESULT_OK, Intent().setData(Documents.uri("missing")))
    assertEquals(listOf(null, null), answers)
    assertEquals("无法读取所选图片，请先下载到本机，再从文件中选择", toast())
    chrome.onShowFileChooser(webView, chooserCallback, chooser())
    // A cancelled result answers the pending chooser once more, making three.
    answer(picker, Activity.RESULT_CANCELED, null)
    assertEquals(3, answers.size)
    shadowOf(app).checkActivities(true)
    // With no picker that resolves, the chooser still returns true, answers null at once and shows
    // a toast.
    assertTrue(chrome.onShowFileChooser(webView, chooserCallback, chooser()))
    assertEquals(listOf(null, null, null, null), answers)
    assertEquals("没有可用的文件选择器，请稍后重试", toast())
    launch()
    // A result reaching a freshly launched activity, which has no pending callback, only shows a
    // toast asking the user to choose again.
    shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(writeDocument("c")))
    assertEquals("页面已恢复，请重新选择图片或文件", toast())
  }

  /**
   * A generated-image download opens a create-document picker whose title ends with an extension
   * taken from the MIME type. Answering with a Documents URI starts the save into that file.
   */
  private fun saveImage(type: String, title: String, name: String): Uri {
    download(type)
    val create = forResult()
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
    assertEquals(title, create.intent.getStringExtra(Intent.EXTRA_TITLE))
    val uri = Documents.uri(name)
    answer(create, Activity.RESULT_OK, Intent().setData(uri))
    return uri
  }

  /**
   * Polls for up to 30 seconds, idling the main looper so toasts posted after the background save
   * appear. It returns the latest toast text once count toasts have been shown.
   */
  private fun awaitToast(count: Int): String {
    val deadline = System.currentTimeMillis() + 30_000
    while (ShadowToast.shownToastCount() < count && System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
      idle()
    }
    return toast()
  }

  @Test
  // TLS through the JDK, the same on Arm and x86, with no native Conscrypt library to load.
  @ConscryptMode(ConscryptMode.Mode.OFF)
  fun generatedImageIsFetchedWithThePageCookiesIntoTheChosenDocument() {
    Robolectric.setupContentProvider(Documents::class.java, "documents")
    // The certificate names the home host, so the tunnelled TLS handshake to it validates.
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("www.home-host.example").build()
    val server = MockWebServer()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
    server.start()
    val systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    // The JVM-wide default socket factory now trusts this one certificate; the original is
    // restored in finally.
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
    )
    // These proxy properties send HTTPS connections to the server. It answers the CONNECT itself
    // (inTunnel) and then serves the tunnelled request as the origin.
    System.setProperty("https.proxyHost", server.hostName)
    System.setProperty("https.proxyPort", server.port.toString())
    try {
      launch()
      // The page's cookie for the origin has to travel with the image request.
      CookieManager.getInstance().setCookie(origin, "sid=42")
      server.enqueue(MockResponse.Builder().inTunnel().build())
      // Connection: close keeps the next save from reusing this tunnel.
      server.enqueue(MockResponse.Builder().setHeader("Content-Type", "image/png; q=1").setHeader("Connection", "close").body("PNG bytes").build())
      // The server's PNG content type with a parameter is accepted, and the body is written into
      // the chosen document.
      saveImage("image/png", "生成图片.png", "saved.png")
      assertEquals("图片已保存", awaitToast(1))
      assertEquals("PNG bytes", File(Documents.dir, "saved.png").readText())
      // Requests arrive in order: the proxy CONNECT, then the GET carrying the cookie.
      assertEquals("CONNECT", server.takeRequest().method)
      assertEquals("sid=42", server.takeRequest().headers["Cookie"])
      server.enqueue(MockResponse.Builder().inTunnel().build())
      // A non-image reply fails the save. The created document is deleted through the provider and
      // a failure toast is shown.
      server.enqueue(MockResponse.Builder().setHeader("Content-Type", "text/html").body("<html>").build())
      val failed = saveImage("image/webp", "生成图片.webp", "failed.webp")
      assertEquals("保存失败，请返回图库重试", awaitToast(2))
      assertEquals(listOf(failed), Documents.deleted)
      // Two saves made two CONNECTs and two fetches.
      assertEquals(4, server.requestCount)
    } finally {
      // Cleared even when an assertion fails, because proxy properties and the default factory
      // affect the whole JVM.
      System.clearProperty("https.proxyHost")
      System.clearProperty("https.proxyPort")
      HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory)
      server.close()
    }
  }

  @Test
  fun imageSaveIsRefusedWhilePendingAndCancelledQuietly() {
    launch()
    download("image/jpeg")
    val create = forResult()
    // image/jpeg maps to the .jpg extension.
    assertEquals("生成图片.jpg", create.intent.getStringExtra(Intent.EXTRA_TITLE))
    // While a save picker is pending, a second download starts nothing.
    download("image/jpeg")
    assertNull(forResult())
    // Cancelling the picker shows no toast.
    answer(create, Activity.RESULT_CANCELED, null)
    assertEquals(0, ShadowToast.shownToastCount())
    // A GIF download starts no picker, while a JPEG again does, so the cancel cleared the pending
    // save.
    download("image/gif")
    assertNull(forResult())
    download("image/jpeg")
    assertEquals(create.intent.action, forResult().intent.action)
  }

  @Test
  fun otherDownloadsOfferTheBrowser() {
    launch()
    // A download that is not a generated image asks first in a dialog. Confirming opens the
    // browser at the origin root, not at the file URL.
    download("application/zip", "$origin/export.zip")
    assertEquals("下载与导出", shadowOf(dialog()).title)
    confirm()
    assertBrowsed("$origin/")
  }

  @Test
  fun popupsRouteTheirFirstUrlOnceAndAreDestroyed() {
    launch()
    val first = popup(gesture = true)
    // A popup's first navigation is consumed and loaded in the main WebView. The popup is
    // destroyed after idling, and its later page starts are ignored.
    assertTrue(shadowOf(first).webViewClient.shouldOverrideUrlLoading(first, request("$origin/pake/a")))
    shadowOf(first).webViewClient.onPageStarted(first, "https://other.example/", null)
    idle()
    assertEquals("$origin/pake/a", loaded)
    assertNull(started())
    assertTrue(shadowOf(first).wasDestroyCalled())
    // Without a gesture, about:blank is skipped. The first real URL waits for confirmation before
    // loading in the main WebView.
    val second = popup(gesture = false)
    shadowOf(second).webViewClient.onPageStarted(second, "about:blank", null)
    shadowOf(second).webViewClient.onPageStarted(second, "$origin/pake/b", null)
    assertEquals("$origin/pake/a", loaded)
    confirm()
    assertEquals("$origin/pake/b", loaded)
    val third = popup(gesture = true)
    // An external first URL from a popup goes to the browser.
    shadowOf(third).webViewClient.shouldOverrideUrlLoading(third, request("https://other.example/"))
    assertBrowsed("https://other.example/")
  }

  @Test
  fun pagePermissionRequestsAreDenied() {
    launch()
    var answer = "none"
    // A permission request is denied, here camera capture from the home origin.
    chrome.onPermissionRequest(object : PermissionRequest() {
      override fun getOrigin() = Uri.parse(this@PlayerActivityTest.origin)
      override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
      override fun grant(resources: Array<String>) { answer = "grant" }
      override fun deny() { answer = "deny" }
    })
    assertEquals("deny", answer)
  }

  @Test
  fun rendererCrashDisposesTheWebViewAndRecreatesTheActivity() {
    launch()
    // A chooser and a popup are left open so the crash handling must clean them up.
    chrome.onShowFileChooser(webView, chooserCallback, chooser())
    val popupView = popup(gesture = true)
    val (old, oldView) = activity to webView
    val detail = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    // Returning true marks the crash as handled. The pending chooser gets null, and both WebViews
    // are destroyed.
    assertTrue(client.onRenderProcessGone(webView, detail))
    assertEquals(listOf(null), answers)
    assertTrue(shadowOf(oldView).wasDestroyCalled() && shadowOf(popupView).wasDestroyCalled())
    // Recreation is posted, so the looper is idled before rebinding to the new activity, which
    // starts again at the root.
    idle()
    bind()
    assertNotSame(old, activity)
    assertNotSame(oldView, webView)
    assertEquals("$origin/", loaded)
    // The old activity no longer touches its destroyed WebView on back.
    old.onBackPressed()
    assertNull(shadowOf(oldView).lastEvaluatedJavascript)
  }

  @Test
  fun configurationChangeReachesTheRunningActivity() {
    launch()
    val before = activity
    // A landscape change keeps the same activity and WebView, so the activity handles the change
    // without recreation.
    controller.configurationChange(Configuration(activity.resources.configuration).apply {
      orientation = Configuration.ORIENTATION_LANDSCAPE
      screenWidthDp = 800
      screenHeightDp = 400
    })
    assertSame(before, controller.get())
    assertSame(webView, root.getChildAt(0))
  }

  @Test
  fun rootIsPaddedForSystemBarsCutoutAndKeyboard() {
    launch()
    // Applies bars, a left cutout and a keyboard height to the root and reads back its padding.
    fun pad(keyboard: Int): List<Int> {
      root.dispatchApplyWindowInsets(WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 48))
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard)).build())
      return listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
    }
    // Left comes from the cutout (30), top from the bars (60), and bottom is the larger of bars
    // and keyboard: 48 with no keyboard, 800 with it.
    assertEquals(listOf(30, 60, 0, 48), pad(0))
    assertEquals(listOf(30, 60, 0, 800), pad(800))
  }
}
