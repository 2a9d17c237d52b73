/*
 * The README's start command: a phone launcher's part, under Robolectric. It resolves the launcher
 * intent, creates, starts and resumes that activity, and prints its label and the URL its WebView
 * loaded. It asserts nothing, and its name keeps it out of the normal test run.
 */
package io.lordanor.pake

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
  @Test
  fun launch() {
    val app = RuntimeEnvironment.getApplication()
    val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val entry = app.packageManager.resolveActivity(main, 0)!!.activityInfo
    val activity = Robolectric.buildActivity(
      Class.forName(entry.name).asSubclass(Activity::class.java),
      main.setClassName(entry.packageName, entry.name),
    ).setup().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    println("label: " + entry.loadLabel(app.packageManager))
    println("loaded: " + shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
  }
}
