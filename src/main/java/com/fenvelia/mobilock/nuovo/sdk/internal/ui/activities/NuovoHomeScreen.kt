/*
 * Runs a lock-task home screen whose ViewPager holds two pages, a web view and a messages list,
 * and ignores swipes so only the bottom navigation changes page. Bus events drive the rest: a
 * MessageHolder marks the messages tab unread unless that page is showing, a ConnectivityEvent
 * shows or hides an offline banner, and a HomeScreenResumedEvent logs the paused flag kept by
 * onPause and onResume. The banner's buttons open Wi-Fi or mobile-data settings after a
 * DevicePolicyController call on the settings package, and a speed-dial menu offers refresh, log
 * and offline-page actions once the device holds an auth token.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.checkin.DeviceStateManager
import app.core.ActionObserver
import app.core.CompletableSchedulers
import app.fragments.BaseFragment
import app.fragments.MessagesFragment
import app.fragments.WebViewFragment
import app.logs.LogUploader
import app.policy.DeviceAuthToken
import result.ConnectivityEvent
import app.result.HomeScreenResumedEvent
import app.result.MessageHolder
import app.result.OfflinePageEvent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.ConnectivityMonitor
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Home screen with a web view page and a messages page
 */
class NuovoHomeScreen : LockTaskActivity() {

    /**
     * These public views are looked up in onCreate only while still null, so a value assigned
     * before onCreate is kept.
     */
    @JvmField
    var viewPager: ViewPager? = null

    @JvmField
    var speedDialView: SpeedDialView? = null

    @JvmField
    var bottomNavigation: BottomNavigationView? = null

    @JvmField
    var networkView: View? = null

    @JvmField
    var wifiButton: ImageButton? = null

    @JvmField
    var mobileDataButton: ImageButton? = null

    @JvmField
    var closeIndicatorButton: Button? = null

    private var pagerAdapter: HomePagerAdapter? = null

    /**
     * Set true in onPause and false in onResume; read only by the HomeScreenResumedEvent handler
     * to choose which line to log.
     */
    private var paused: Boolean = false

    private val connectivityTracker = ConnectivityMonitor

    /**
     * Passed with the settings package to DevicePolicyController.setApplicationEnabledForSomeDelay
     * before Wi-Fi settings open; mobileLaunchWindow plays the same role for mobile-data settings.
     */
    private val wifiLaunchWindow = 30L

    private val mobileLaunchWindow = 20L

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nuovo_home_screen)

        if (viewPager == null) {
            viewPager = findViewById(R.id.pager)
        }
        if (speedDialView == null) {
            speedDialView = findViewById(R.id.floating_action_button)
        }
        if (bottomNavigation == null) {
            bottomNavigation = findViewById(R.id.navigation)
        }
        if (networkView == null) {
            // The Wi-Fi and mobile-data click handlers are attached only inside this branch, so
            // they are not wired here if networkView was already set; mobileDataButton!! throws if
            // the layout lacks that button.
            networkView = findViewById(R.id.network_view)
            wifiButton = findViewById(R.id.launch_wifi)
            mobileDataButton = findViewById(R.id.launch_mobile_data)
            mobileDataButton!!.setOnClickListener { view -> onLaunchMobileDataClick(view) }
            wifiButton?.setOnClickListener { view -> onLaunchWifiClick(view) }
        }
        if (closeIndicatorButton == null) {
            closeIndicatorButton = findViewById(R.id.btn_close_indicator)
            closeIndicatorButton?.setOnClickListener { view -> onCloseIndicatorClick(view) }
        }

        setupSpeedDial()
        setupViewPager()
        // The listener is registered before selectedItemId is set, so that selection runs it,
        // closing the speed dial and moving the pager to page 0.
        bottomNavigation!!.setOnNavigationItemSelectedListener(navigationListener)
        bottomNavigation!!.selectedItemId = R.id.navigation_home
    }

    /**
     * {@inheritDoc}
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        AppLogger.logger.info("NuovoHomeScreen onNewIntent - ")
        // A new adapter is built on the same FragmentManager; FragmentPagerAdapter looks up
        // existing pages by their tag, so fragments already added are reattached rather than
        // recreated.
        setupViewPager()
    }

    /**
     * {@inheritDoc}
     */
    override fun onPause() {
        super.onPause()
        paused = true

        try {
            // After this no bus events arrive until the activity registers again; because the
            // subscriptions are sticky, the latest event of each subscribed type is delivered on
            // that next registration.
            if (Nuovo.instance().bus().isRegistered(this)) {
                Nuovo.instance().bus().unregister(this)
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onResume() {
        super.onResume()
        paused = false
    }

    /**
     * {@inheritDoc}
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    internal fun onEventMainThread(event: HomeScreenResumedEvent?) {
        if (paused) {
            AppLogger.logger.info("NuovoHomeScreen Paused")
        } else {
            AppLogger.logger.info("NuovoHomeScreen Resumed")
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onBackPressed() {
        // The tag follows the "android:switcher:<pagerId>:<position>" pattern FragmentPagerAdapter
        // gives its pages, so it finds the page on screen. super.onBackPressed is never called, so
        // Back never finishes the activity here, and a page that is not a BaseFragment ignores it.
        try {
            val page = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":"
                    + viewPager!!.currentItem)
            if (page is BaseFragment) {
                page.handleBackPressed()
            }
        } catch (ignore: Exception) {
        }

    }

    /**
     * {@inheritDoc}
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The soft left, soft right, search and app-switch keys are consumed; super.onKeyDown runs
        // only for other keys.
        if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT || keyCode == KeyEvent.KEYCODE_SOFT_RIGHT || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_APP_SWITCH || super.onKeyDown(keyCode, event)) {
            return true
        }

        return false
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    internal fun onEventMainThread(messageHolder: MessageHolder?) {
        val page = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":"
                + viewPager!!.currentItem)
        // When the messages page is current nothing changes; otherwise the tab keeps the unread
        // icon until selecting it sets the read icon.
        if (page !is MessagesFragment) {
            bottomNavigation!!.menu.findItem(R.id.navigation_notifications).setIcon(R.drawable.nuovo_chat_unread)
            bottomNavigation!!.postInvalidate()
        }
    }

    /**
     * We need whether a device is connected to Wifi or Cellular/Mobile Data
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    internal fun onEventMainThread(event: ConnectivityEvent?) {
        try {
            // For example, DISCONNECTED while the banner is gone posts OfflinePageEvent and shows
            // the banner, while a second DISCONNECTED finds it visible and posts nothing.
            // CONNECTED hides it, any other state leaves it as it is, and any exception, such as a
            // null networkView, is swallowed.
            val connectionState = connectivityTracker.currentState()
            AppLogger.logger.info("")
            if (connectionState == ConnectivityMonitor.ConnectivityState.DISCONNECTED) {
                if (networkView!!.visibility != View.VISIBLE) {
                    CompletableSchedulers.runOnMainThread(object : ActionObserver() {
                        override fun runAction() {
                            Nuovo.instance().bus().postSticky(OfflinePageEvent())
                        }
                    })

                    networkView!!.visibility = View.VISIBLE
                }

            } else if (connectionState == ConnectivityMonitor.ConnectivityState.CONNECTED) {
                if (networkView!!.visibility != View.GONE) {
                    networkView!!.visibility = View.GONE
                }
            }

        } catch (ignore: Exception) {
        }

    }

    internal fun onLaunchWifiClick(view: View) {
        try {
            // The delay call runs before the settings screen opens; a failure in either step is
            // only logged.
            DevicePolicyController.setApplicationEnabledForSomeDelay("com.android.settings", wifiLaunchWindow, false)
            Nuovo.INSTANCE.openWifiSettings()
        } catch (e: Exception) {
            AppLogger.logger.error("Issue while launching Wifi acitivity %s", e)
        }

    }

    internal fun onCloseIndicatorClick(view: View) {
        hideNetworkView(view)
    }

    internal fun onLaunchMobileDataClick(view: View) {
        try {
            // The SIM state is read twice: if the SIM is ready, mobile-data settings open after
            // the same DevicePolicyController call with mobileLaunchWindow, and if it is not ready
            // at the second check, a toast is shown instead.
            if (DeviceUtils.isSimReady()) {
                DevicePolicyController.setApplicationEnabledForSomeDelay("com.android.settings", mobileLaunchWindow, false)
                DeviceUtils.openMobileDataSettings(this)
            }

            if (!DeviceUtils.isSimReady()) {
                Toast.makeText(this, R.string.cannot_detect_sim_card, Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            AppLogger.logger.error("Issue while launching Mobile Data activity %s", e)
        }

    }

    internal fun hideNetworkView(view: View?) {
        networkView?.visibility = View.GONE

    }

    private fun setupViewPager() {
        try {
            val fm = supportFragmentManager
            pagerAdapter = HomePagerAdapter(fm)
            viewPager!!.adapter = pagerAdapter
            // Returning true consumes every touch, so the pager cannot be swiped; pages change
            // only through setCurrentItem in the navigation listener. Any failure in this setup,
            // such as a null viewPager, is swallowed.
            viewPager!!.setOnTouchListener { view, event -> consumeTouchEvent(view, event) }
        } catch (ignore: Exception) {
        }
    }

    private fun setupSpeedDial() {
        if (speedDialView == null) {
            return
        }
        // The full menu is inflated and then the extract-logs and uninstall items are removed, so
        // the dial shows only the remaining actions.
        speedDialView!!.inflate(R.menu.nuovo_speed_dial)
        speedDialView!!.removeActionItemById(R.id.speed_extract_logs)
        speedDialView!!.removeActionItemById(R.id.speed_uninstall)
        speedDialView!!.setOnActionSelectedListener { speedDialActionItem ->
            // perform desired action
            handleSpeedDialAction(speedDialActionItem)
        }
    }

    private fun handleSpeedDialAction(speedDialActionItem: SpeedDialActionItem): Boolean {
        // Without a device auth token, every action is refused with a toast and the dial is
        // closed.
        if (!DeviceAuthToken.hasToken()) {
            Toast.makeText(Nuovo.instance().context(), "Uh Oh!!" + " It seems the device is not setup yet.", Toast.LENGTH_SHORT).show()
            speedDialView!!.close(true)

            return false
        }

        val id = speedDialActionItem.id
        if (id == R.id.speed_refresh) {
            try {
                // Refresh shows the banner and posts OfflinePageEvent only when offline with the
                // banner hidden, then schedules housekeeping whether or not the device is
                // connected.
                if (!connectivityTracker.isConnected()) {
                    if (networkView!!.visibility != View.VISIBLE) {
                        Nuovo.instance().bus().postSticky(OfflinePageEvent())
                        networkView!!.visibility = View.VISIBLE
                    }
                }
            } catch (ignore: Exception) {
            }

            DeviceStateManager.scheduleHouseKeeping()
        } else if (id == R.id.speed_extract_logs) {
            val fileLogTree = LogUploader.get()
            fileLogTree?.requestUpload(true)

            // Notify
            Toast.makeText(Nuovo.instance().context(), "Extracting Logs...", Toast.LENGTH_SHORT).show()
        } else if (id == R.id.speed_upload_logs) {
            // This is the same as the extract-logs branch, except requestUpload receives false.
            val fileLogTree = LogUploader.get()
            fileLogTree?.requestUpload(false)

            // Notify
            Toast.makeText(Nuovo.instance().context(), "Uploading Logs...", Toast.LENGTH_SHORT).show()
        } else if (id == R.id.speed_uninstall) {
        } else if (id == R.id.speed_offline_page) {
            Nuovo.instance().bus().postSticky(OfflinePageEvent())
        }

        return false
    }

    private fun consumeTouchEvent(view: View, motionEvent: MotionEvent) = true

    /**
     * Each tab selection first closes the speed dial; returning true marks the item selected,
     * while an unknown id returns false so the selection is not shown.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { i ->

        speedDialView!!.close(true)

        when (i.itemId) {

            R.id.navigation_home -> {
                viewPager!!.setCurrentItem(0, true)
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_notifications -> {
                viewPager!!.setCurrentItem(1, true)
                // Opening messages sets the read icon, replacing the unread icon the MessageHolder
                // handler may have set.
                i.setIcon(R.drawable.nuovo_chat_read)
                return@OnNavigationItemSelectedListener true
            }


        }
        false
    }

    /**
     * It always reports two pages: position 0 is a WebViewFragment with no url and position 1 a
     * MessagesFragment, and any other position yields an empty Fragment. FragmentPagerAdapter
     * calls getItem only for pages not already found under their tag.
     */
    internal class HomePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        companion object PagerCompanion {
            internal val NUM_COUNT = 2
        }

        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return WebViewFragment.newInstance(false, null)
                1 -> return MessagesFragment.newInstance()
            }
            return Fragment()
        }

        override fun getCount(): Int {
            return NUM_COUNT
        }
    }
}
