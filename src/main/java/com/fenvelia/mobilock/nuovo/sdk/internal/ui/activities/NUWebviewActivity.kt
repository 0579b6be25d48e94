/*
 * Shows one WebViewFragment, loading the url extra of the launching intent at creation and again
 * from each intent passed to onNewIntent. Creation also cancels the notification whose id came
 * with the intent, hides the top logo row, and turns a triple tap on the provider icon into a log
 * upload request. A sticky FailureResult closes the screen, and four navigation keys are
 * swallowed.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import app.core.MultiTapTouchListener
import app.fragments.WebViewFragment
import app.logs.LogUploader
import app.notification.NotificationHelper
import app.result.FailureResult
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NUWebviewActivity : LockTaskActivity() {
  internal var providerIcon: ImageView? = null

  internal var topLogoLayout: LinearLayout? = null

  internal var url: String? = null

  // Forward results to the hosted fragments
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    for (fragment in supportFragmentManager.fragments) {
      // Every hosted fragment receives each result whatever its requestCode, so each fragment must
      // pick out its own.
      fragment?.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AppLogger.logger.info("Starting NUWebviewActivity")
     setContentView(R.layout.checkin_activity)
    providerIcon = findViewById(R.id.imv_provider_icon)
    topLogoLayout = findViewById(R.id.linear_top_logo_layout)

    if (intent != null ) {
      url = intent.getStringExtra("url")
      replaceFragment(url)
    } else {
      AppLogger.logger.info("not received url in intent")
    }

    try {
      // A missing notificationId gives 0, and any failure while cancelling is ignored so creation
      // continues.
      val notificationID = intent.getIntExtra("notificationId", 0)
      NotificationHelper.cancelNotification(notificationID)
    } catch (e: Exception) {
    }

    // This throws if checkin_activity lacks linear_top_logo_layout.
    topLogoLayout!!.visibility = View.GONE

    // Triple tap on the provider icon starts log extraction
    providerIcon?.setOnTouchListener(object : MultiTapTouchListener(3) {
      override fun onTripleTap() {
        val fileLogTree = LogUploader.get()
        fileLogTree?.requestUpload(true)

        Toast.makeText(Nuovo.INSTANCE.context(), Nuovo.INSTANCE.context().getString(R.string.txt_extracting_logs), Toast.LENGTH_SHORT).show()
      }

      override fun onSingleTap() {

      }
    })
  }

  override fun onDestroy() {
    AppLogger.logger.info("NUWebviewActivity Destroyed")
    super.onDestroy()
  }



  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  internal fun onEventMainThread(event: FailureResult) {
    AppLogger.logger.info("Received ConfirmCheckInError event in NUWebviewActivity. Going to finish it")

      try {
        // Because the subscription is sticky, a FailureResult posted before this activity
        // registered is still delivered on registration, which closes the screen at once.
        finish()
      } catch (ignore: Exception) {

      }
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    // The four listed keys are consumed; thanks to the short-circuit, super.onKeyDown is consulted
    // only when none of them matched.
    if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT || keyCode == KeyEvent.KEYCODE_SOFT_RIGHT || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_APP_SWITCH || super.onKeyDown(keyCode, event)) {
      return true
    }

    return false
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    AppLogger.logger.info("onNewIntent NUWebviewActivity")
    url = intent.getStringExtra("url")
    replaceFragment(url)
  }

  override fun onPause() {
    super.onPause()
    AppLogger.logger.info("NUWebviewActivity Paused")
  }

  override fun onResume() {
    AppLogger.logger.info("onResume NUWebviewActivity")
    super.onResume()
  }

  private fun replaceFragment(url : String?) {
     try {
       supportFragmentManager.popBackStackImmediate()
     } catch (ignore: Exception) {
     }

     // commitAllowingStateLoss lets the swap go through even after state is saved, as can happen
     // when called from onNewIntent, at the cost of losing it on restore; the pop above drops one
     // back-stack entry first and ignores any failure.
     supportFragmentManager.beginTransaction().replace(R.id.fragment_container, WebViewFragment.newInstance(false, url)).commitAllowingStateLoss()
  }

}
