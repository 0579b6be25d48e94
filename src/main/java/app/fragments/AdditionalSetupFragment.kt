/*
 * Shows a checklist of extra device settings the user must turn on and confirm before setup can
 * finish, and enables the completion button only once every row counts as confirmed. onCreateView
 * finds the row layouts, onViewCreated wraps each one in a SetupItem subclass and starts a
 * settings sync, and initUI (run on every resume and again after each sync) confirms and hides
 * rows that do not apply or are already satisfied. Flipping a row's switch opens a system or
 * device-maker settings screen and moves the row to CLICKED_ONCE; its confirm button then marks it
 * CONFIRMED and rechecks the completion button. completeSetup stores preferences, suspends two
 * packages, leaves lock task, may open the EULA web view, and finishes the host activity.
 */
package app.fragments

import android.app.ActivityOptions
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import app.checkin.NuovoController
import app.core.CompletableSchedulers
import app.core.SetupGate
import app.policy.DeviceAuthToken
import app.result.ConfirmCheckinSuccessEvent
import app.result.FailureResult
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.OemAutoStartManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NuovoRemindersActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.DeviceInfoWork
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AdditionalSetupFragment : BaseFragment() {
    var topLogoLayout: LinearLayout? = null
    var pushBlockLayout: LinearLayout? = null
    var sleepLayout: LinearLayout? = null
    var scheduledPushLayout: LinearLayout? = null
    var notificationChannelLayout: LinearLayout? = null
    var unknownSourcesLayout: LinearLayout? = null
    var autoStartLayout: LinearLayout? = null
    private var actionButton: Button? = null
    /**
     * The item fields are created in onViewCreated and dereferenced with !! in initUI and
     * updateCompleteButton; this works because the fragment lifecycle runs onViewCreated before
     * the first onResume.
     */
    private var pushBlockItem: PushBlockItem? = null
    private var sleepItem: SleepItem? = null
    private var scheduledPushItem: ScheduledPushItem? = null
    private var notificationChannelItem: NotificationChannelItem? = null
    var unknownSourcesItem: UnknownSourcesItem? = null
    private var autoStartItem: AutoStartItem? = null
    /**
     * Filled in onCreateView before initViews, because the title and every item's text are
     * formatted with it.
     */
    var deviceName: String? = null
    private var isAfterSignIn = false

    companion object {
        /**
         * The "afterSignin" argument is read back in onViewCreated: true hides the top logo, and
         * false keeps the logo and relabels the action button as the complete-setup text.
         */
        fun newInstance(isAfterSignIn: Boolean): Fragment {
            val args = Bundle()
            args.putBoolean("afterSignin", isAfterSignIn)
            val fragment = AdditionalSetupFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflateLayout(inflater, R.layout.additional_setup_view, container)
        // Must run before initViews, which formats the title string with this label.
        deviceName = DeviceUtils.getAppLabel()
        initViews(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Rerunning initUI on each resume lets rows pick up settings the user just changed on a
        // system screen, for example an unknown-sources toggle or a muted notification channel.
        initUI()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reset first so that a fragment created without arguments behaves as not-after-sign-in.
        isAfterSignIn = false
        if (arguments != null) {
            isAfterSignIn = requireArguments().getBoolean("afterSignin")
        }
        if (isAfterSignIn) {
            topLogoLayout?.visibility = View.GONE
        } else {
            actionButton?.text = resources.getString(R.string.str_complete_setup)
        }
        // The button starts grey and disabled; updateCompleteButton changes the colour only when
        // it enables the button, so grey is the look until every row is confirmed.
        actionButton?.setBackgroundColor(resources.getColor(R.color.grey_type_1))
        actionButton?.isEnabled = false
        // Items need the layouts found in initViews; each constructor looks up its child views,
        // binds the switch and confirm listeners, and tags its views.
        pushBlockItem = PushBlockItem(pushBlockLayout)
        sleepItem = SleepItem(sleepLayout)
        scheduledPushItem = ScheduledPushItem(scheduledPushLayout)
        notificationChannelItem = NotificationChannelItem(notificationChannelLayout)
        unknownSourcesItem = UnknownSourcesItem(unknownSourcesLayout)
        autoStartItem = AutoStartItem(autoStartLayout)

        // The sync result comes back through onSyncSettings, which reruns initUI after a short
        // delay.
        SyncSettingsWorker.enqueue()
    }

    private fun initViews(view: View) {
        topLogoLayout = view.findViewById(R.id.linear_top_logo_layout)
        pushBlockLayout = view.findViewById(R.id.screen_off_push_block)
        sleepLayout = view.findViewById(R.id.screen_off_sleep)
        scheduledPushLayout = view.findViewById(R.id.screen_off_scheduled_push)
        notificationChannelLayout = view.findViewById(R.id.turn_off_notification_channel)
        unknownSourcesLayout = view.findViewById(R.id.unknown_sources_task)
        autoStartLayout = view.findViewById(R.id.auto_start_task)
        actionButton = view.findViewById(R.id.action)
        val infoTitle = view.findViewById<TextView>(R.id.tv_title)
        infoTitle.text = getString(R.string.techno_info_title, deviceName)

        // The root view, not the clicked button, is handed to completeSetup
        actionButton!!.setOnClickListener {
            completeSetup(view)
        }
    }

    /**
     * Each block either confirms a row in advance (often also hiding it) or leaves it for the
     * user; a row that is never confirmed keeps the completion button disabled.
     */
    private fun initUI() {
        // The three screen-off rows are confirmed and hidden when the device needs no extra
        // permissions, or when an earlier completeSetup has stored "asked_additional_permissions".
        if (!DeviceUtils.needsAdditionalPermissions() || SecurePreferences.getBoolean(
                "asked_additional_permissions",
                false
            )
        ) {
            pushBlockItem!!.state = SetupItem.State.CONFIRMED
            pushBlockLayout?.visibility = View.GONE
            sleepItem!!.state = SetupItem.State.CONFIRMED
            sleepLayout?.visibility = View.GONE
            scheduledPushItem!!.state = SetupItem.State.CONFIRMED
            scheduledPushLayout?.visibility = View.GONE
        }
        // If the manifest does not declare REQUEST_INSTALL_PACKAGES, the row is irrelevant and is
        // hidden. If it is declared and unknown sources are already allowed, the row is confirmed
        // and the policy is applied. The row is hidden in that case only inside
        // NuovoRemindersActivity; elsewhere it stays visible with its check mark.
        if (!PermissionUtils.isPermissionDeclared(
                PermissionUtils.Permission.REQUEST_INSTALL_PACKAGES.manifestName,
                true
            )
        ) {
            unknownSourcesLayout?.visibility = View.GONE
            unknownSourcesItem!!.state = SetupItem.State.CONFIRMED
        } else if (DeviceUtils.isUnknownSourcesEnabled(Nuovo.INSTANCE.context())) {
            unknownSourcesItem!!.state = SetupItem.State.CONFIRMED
            DevicePolicyController.applyUnknownSourcesPolicy()
            try {
                if (activity is NuovoRemindersActivity) {
                    unknownSourcesLayout?.visibility = View.GONE
                }
            } catch (e: Exception) {
            }
        }
        // The channel row is confirmed only when the user has set the channel's importance to
        // IMPORTANCE_NONE. Below Pie, or when the lookup throws (for example, a missing channel
        // makes the importance read fail), the row stays unconfirmed and the exception is only
        // logged.
        if (DeviceUtils.isAtLeastPie()) {
            try {
                val androidNM = Nuovo.INSTANCE
                    .context()
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = androidNM
                    .getNotificationChannel("foreground_service_channel")
                if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    notificationChannelItem!!.state = SetupItem.State.CONFIRMED
                    if (activity is NuovoRemindersActivity) {
                        notificationChannelLayout?.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                AppLogger.w(e, "IsChannel Available")
            }
        }

        // The auto-start row is shown only when a known auto-start settings package is installed
        // and shouldHideAutoStartOnPostSetup is false; otherwise it is confirmed and hidden.
        if (OemAutoStartManager.isAnyPackageInstalled(Nuovo.INSTANCE.context()) && !shouldHideAutoStartOnPostSetup()) {
            autoStartLayout?.visibility = View.VISIBLE
        } else {
            autoStartItem!!.state = SetupItem.State.CONFIRMED
            autoStartLayout?.visibility = View.GONE
        }
        AppLogger.i(
            "AdditionSetupScreen :  is AutoStart Component available - %s, shouldHideAutoStartOnPostSetup - %s",
            OemAutoStartManager.isAnyPackageInstalled(Nuovo.INSTANCE.context()),
            shouldHideAutoStartOnPostSetup()
        )
        // Runs after every block so the button reflects the confirmations set above.
        updateCompleteButton()
    }


    private fun completeSetup(view: View) {
        // view is the root layout, so this tests the root's enabled flag, not the button's.
        // Without an auth token, the click does nothing.
        if (!view.isEnabled || !DeviceAuthToken.hasToken()) return
        // Storing this flag makes later initUI runs confirm and hide the three screen-off rows.
        SecurePreferences.putValue("asked_additional_permissions", true)
        SecurePreferences.putValue("key_launch_nuovo_ui_on_reboot", false)
        // Suspends the same two packages that launchTechnoBaseActivity unsuspends to open their
        // settings screen.
        DevicePolicyController.setPackageSuspended("com.transsion.powercenter", true)
        DevicePolicyController.setPackageSuspended("com.transsion.batterylab", true)
        // Leaves lock task before finishing, so the EULA screen or whatever follows is not held
        // inside the locked task.
        activity?.also { SetupGate.helper.exitLockTask(it) }

        if (SetupGate.helper.shouldShowEula()) {
            val eulaUrl = SecurePreferences.getString("eula_url", null)
            activity?.also { act ->
                SetupGate.helper.launchWebview(
                    act,
                    eulaUrl + "&&q=setup", true
                )
            }
        }
        // Finishes the host activity right after the EULA launch, then schedules the device-info
        // work.
        activity?.finish()
        DeviceInfoWork.schedule(true)
    }

    /**
     * Returns true only when DeviceUtils.isFeatureDisabled() is true and the host is
     * NuovoRemindersActivity; any exception yields false.
     */
    private fun shouldHideAutoStartOnPostSetup(): Boolean {
        var shouldHideAutoStartOnPostSetup = false
        try {
            if (DeviceUtils.isFeatureDisabled() && activity is NuovoRemindersActivity) {
                shouldHideAutoStartOnPostSetup = true
            }
        } catch (e: Exception) {
        }
        return shouldHideAutoStartOnPostSetup
    }

    /**
     * An EventBus subscriber delivered on the main thread; a successful confirm-check-in event
     * updates enrollment with false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConfirmCheckInSuccess(event: ConfirmCheckinSuccessEvent?) {
        AppLogger.i("confirm checkin API success")
        NuovoController.updateEnrollment(false)
    }

    /**
     * A failure is only logged; no screen state changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConfirmCheckInError(event: FailureResult) {
        AppLogger.i("confirm checkin API failed")
    }

    /**
     * All six rows must be confirmed. For example, if five rows are confirmed and autoStartItem is
     * not, the button stays disabled; once the last row confirms, the button turns enabled and
     * uses the primary colour.
     */
    private fun updateCompleteButton() {
        val hasConfirmedAll = pushBlockItem!!.confirmed
                && scheduledPushItem!!.confirmed
                && sleepItem!!.confirmed
                && unknownSourcesItem!!.confirmed
                && notificationChannelItem!!.confirmed
                && autoStartItem!!.confirmed
        if (hasConfirmedAll) {
            actionButton?.isEnabled = true
            AppLogger.i("AdditionSetupScreen :  Enabled complete setup button")
            actionButton?.setBackgroundColor(resources.getColor(R.color.nuovo_primary_color))
        } else {
            actionButton?.isEnabled = false
        }
        AppLogger.i(
            "AdditionSetupScreen : screenOffPushBlock confirmed - %s, screenOffScheduledPush confirmed - %s, " +
                    "screenOffSleep confirmed - %s, unknownSourcesTask confirmed - %s, turnOffNotificationChannel confirmed - %s, autoStartTask confirmed - %s",
            pushBlockItem!!.confirmed,
            scheduledPushItem!!.confirmed,
            sleepItem!!.confirmed,
            unknownSourcesItem!!.confirmed,
            notificationChannelItem!!.confirmed,
            autoStartItem!!.confirmed
        )
    }

    /**
     * One checklist row: a title, a description, a switch the user flips to open a settings
     * screen, and a confirm button that accepts the row only after the switch was turned on.
     */
    abstract class SetupItem(parentLayout: ViewGroup?) {
        /**
         * Setting CLICKED_ONCE shows the confirm button. Setting CONFIRMED sets confirmed, makes
         * the confirm button invisible (it keeps its space), removes the switch, and shows the
         * check image. Setting null changes nothing. The setter never calls updateCompleteButton
         * itself.
         */
        var state: State? = null
            set(value) {
                field = value
                when (value) {
                    State.CLICKED_ONCE -> {
                        if (canShowConfirm()) {
                            confirmButton.visibility = View.VISIBLE
                        }
                    }

                    State.CONFIRMED -> {
                        confirmed = true
                        confirmButton.visibility = View.INVISIBLE
                        switchView.visibility = View.GONE
                        checkImageView.visibility = View.VISIBLE
                    }

                    else -> {}
                }
            }
        lateinit var titleView: TextView
        lateinit var infoView: TextView
        lateinit var dividerView: View
        lateinit var switchView: SwitchCompat
        lateinit var checkImageView: ImageView
        lateinit var confirmButton: Button
        var switchChecked = false
        /**
         * Only ever set to true and never reset; updateCompleteButton reads it to decide whether
         * setup can complete.
         */
        var confirmed = false

        /**
         * Read during base-class construction by applyTags. This works because each subclass
         * implements it as a getter returning a literal; a stored property would still be null at
         * that point.
         */
        abstract val key: String
        abstract fun onSwitchEnabled()
        abstract fun onConfirmed()
        /**
         * None of the rows here override this, so CLICKED_ONCE always shows the confirm button.
         */
        open fun canShowConfirm(): Boolean {
            return true
        }

        /**
         * The base init runs before each subclass init, so views are found and listeners are bound
         * before the subclass sets its title and description.
         */
        init {
            if (parentLayout != null) {
                titleView = parentLayout.findViewById(R.id.item_title)
                infoView = parentLayout.findViewById(R.id.item_description)
                dividerView = parentLayout.findViewById(R.id.divider)
                switchView = parentLayout.findViewById(R.id.item_switch)
                checkImageView = parentLayout.findViewById(R.id.item_check_image)
                confirmButton = parentLayout.findViewById(R.id.item_button_confirm)
            }
            bindListeners()
            applyTags(key)
        }

        /**
         * Gives each view a tag and content description built from the key; for example, key
         * "autoStart" yields "autoStartSwitch" and "autoStartConfirmBtn".
         */
        private fun applyTags(tag: String) {
            titleView.tag = "${tag}TitleTv"
            titleView.contentDescription = "${tag}TitleTv"
            infoView.tag = "${tag}DescriptionTv"
            infoView.contentDescription = "${tag}DescriptionTv"
            dividerView.tag = "${tag}Divider"
            dividerView.contentDescription = "${tag}Divider"
            switchView.tag = "${tag}Switch"
            switchView.contentDescription = "${tag}Switch"
            checkImageView.tag = "${tag}CheckImg"
            checkImageView.contentDescription = "${tag}CheckImg"
            confirmButton.tag = "${tag}ConfirmBtn"
            confirmButton.contentDescription = "${tag}ConfirmBtn"
        }

        private fun bindListeners() {
            // Only turning the switch on matters: switchChecked then stays true even if the user
            // turns it off again.
            switchView.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    switchChecked = true
                    onSwitchEnabled()
                }
            }
            confirmButton.setOnClickListener {
                // onConfirmed runs before the state change, so the confirmed flag must already be
                // true here for its updateCompleteButton call to count this row.
                if (switchChecked) {
                    confirmed = true
                    onConfirmed()
                    state = State.CONFIRMED
                } else {
                    // Shown when confirm is pressed before the switch was turned on; the row stays
                    // unconfirmed.
                    Toast.makeText(Nuovo.INSTANCE.context(), R.string.take_action, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }

        enum class State {
            CLICKED_ONCE, CONFIRMED
        }
    }

    /**
     * Inner, like every row class here, so it can call the fragment's getString,
     * updateCompleteButton and launchTechnoBaseActivity. The three screen-off rows behave the same
     * way and differ only in key and text.
     */
    inner class PushBlockItem(parentLayout: ViewGroup?) : SetupItem(parentLayout) {
        override val key: String
            get() = "screenOffPushBlock"

        init {
            titleView.setText(R.string.title_screen_off_push_block)
            infoView.text = getString(R.string.info_screen_off_push_block, deviceName)
        }

        override fun onSwitchEnabled() {
            state = State.CLICKED_ONCE
            // Opens the device-maker power settings screen in which this option is set.
            launchTechnoBaseActivity()
        }

        override fun onConfirmed() {
            updateCompleteButton()
        }
    }

    inner class SleepItem(parentLayout: ViewGroup?) : SetupItem(parentLayout) {
        override val key: String
            get() = "screenOffSleep"

        init {
            titleView.setText(R.string.title_screen_off_sleep)
            infoView.text = getString(R.string.info_screen_off_sleep, deviceName)
        }

        override fun onSwitchEnabled() {
            state = State.CLICKED_ONCE
            launchTechnoBaseActivity()
        }

        override fun onConfirmed() {
            updateCompleteButton()
        }
    }

    inner class ScheduledPushItem(parentLayout: ViewGroup?) : SetupItem(parentLayout) {
        override val key: String
            get() = "screenOffSchedulePush"

        init {
            titleView.setText(R.string.title_screen_off_scheduled_push)
            infoView.text = getString(R.string.info_screen_off_scheduled_push, deviceName)
        }

        override fun onSwitchEnabled() {
            state = State.CLICKED_ONCE
            launchTechnoBaseActivity()
        }

        override fun onConfirmed() {
            updateCompleteButton()
        }
    }

    /**
     * Row for turning off the app's foreground-service notification channel; initUI confirms it
     * once the channel's importance reads IMPORTANCE_NONE.
     */
    inner class NotificationChannelItem(parentLayout: ViewGroup?) :
        SetupItem(parentLayout) {
        override val key: String
            get() = "foregroundService"

        override fun onSwitchEnabled() {
            state = State.CLICKED_ONCE
            openChannelSettings()
        }

        override fun onConfirmed() {
            updateCompleteButton()
        }

        init {
            titleView.setText(R.string.title_turn_off_fg_channel)
            infoView.text = Html.fromHtml(getString(R.string.info_turn_off_fg_channel))
        }

        /**
         * Tries the per-channel settings screen first; if that start throws, it opens the app's
         * details screen instead, and that second start has no guard.
         */
        private fun openChannelSettings() {
            try {
                val i = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                i.putExtra(Settings.EXTRA_APP_PACKAGE, Nuovo.INSTANCE.context().packageName)
                i.putExtra(
                    Settings.EXTRA_CHANNEL_ID,
                    "foreground_service_channel"
                )
                startActivity(i)
            } catch (ex: Exception) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:" + Nuovo.INSTANCE.context().packageName)
                startActivity(intent)
            }
        }
    }

    inner class UnknownSourcesItem(parentLayout: ViewGroup?) : SetupItem(parentLayout) {
        override val key: String
            get() = "selfUpgrade"

        init {
            titleView.text = getString(R.string.unknown_sources_title, deviceName)
            infoView.text =
                Html.fromHtml(getString(R.string.unknown_sources_info, deviceName))
        }

        /**
         * Lifts the unknown-sources restriction before opening the settings screen; any failure is
         * ignored. When the user returns, initUI sees the setting enabled and reapplies the
         * unknown-sources policy.
         */
        override fun onSwitchEnabled() {
            state = State.CLICKED_ONCE
            try {
                DevicePolicyController.allowUnknownSources()
                activity?.let { DeviceUtils.openUnknownSourcesSettings(it) }
            } catch (ex: Exception) {
            }
        }

        override fun onConfirmed() {
            updateCompleteButton()
        }
    }

    inner class AutoStartItem(parentLayout: ViewGroup?) : SetupItem(parentLayout) {
        override val key: String
            get() = "autoStart"

        /**
         * Picks one of four description strings from the DeviceUtils manufacturer checks, and on
         * one branch also from whether the auto-start component is exported.
         */
        init {
            titleView.text = getString(R.string.auto_start_title, deviceName)
            if (DeviceUtils.isSamsung()) {
                infoView.text =
                    Html.fromHtml(getString(R.string.auto_start_samsung_info, deviceName))
            } else if (DeviceUtils.isTecno()) {
                if (OemAutoStartManager.isTranssionAutoStartExported()) {
                    infoView.text =
                        Html.fromHtml(getString(R.string.auto_start_tecno_info1, deviceName))
                } else {
                    infoView.text =
                        Html.fromHtml(getString(R.string.auto_start_tecno_info, deviceName))
                }
            } else {
                infoView.text = Html.fromHtml(getString(R.string.auto_start_info, deviceName))
            }
            // This row has no divider below it.
            dividerView.visibility = View.GONE
        }

        override fun onSwitchEnabled() {
            state = State.CLICKED_ONCE
            // Lifts the prohibited-apps restriction so the auto-start settings screen can open;
            // onConfirmed turns it back on and records "auto_start_permission_confirmed".
            DevicePolicyController.setProhibitedAppsDisabled(false)
            try {
                activity?.let { OemAutoStartManager.openAutoStartSettings(it) }
            } catch (ignored: Exception) {
            }
        }

        override fun onConfirmed() {
            DevicePolicyController.setProhibitedAppsDisabled(true)
            SecurePreferences.putValue("auto_start_permission_confirmed", true)
            updateCompleteButton()
        }
    }

    /**
     * Waits two seconds on the main thread, then reruns initUI only if the fragment is still
     * attached, because initUI reads fragment resources.
     */
    override fun onSyncSettings(settings: SyncSettings?) {
        CompletableSchedulers.delayOnMainThread(2, TimeUnit.SECONDS) { if (isAdded) initUI() }
    }

    /**
     * Unsuspends a power-settings package and opens its advanced-config activity from the
     * application context, which is why FLAG_ACTIVITY_NEW_TASK is set. completeSetup suspends the
     * package again later.
     */
    private fun launchTechnoBaseActivity() {
        try {
            AppLogger.i("Enabling phone master app and launching permission activity")
            DevicePolicyController.setPackageSuspended("com.transsion.powercenter", false)
            val intent = Intent()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setClassName(
                "com.transsion.powercenter",
                "com.transsion.powercenter.view.AdvancedConfigActivity"
            )
            // On Pie or later, while admin and lock task are active, the package is first added to
            // the lock-task list and launched with lock task enabled so it can open inside the
            // locked task.
            if (DeviceUtils.isAtLeastPie() && AdminHelper.isAdminActive() && DeviceUtils.isLockTaskActive()) {
                DevicePolicyController.addPackageToLockTask("com.transsion.powercenter")
                val activityOptions = ActivityOptions.makeBasic()
                activityOptions.setLockTaskEnabled(true)
                Nuovo.INSTANCE.context().startActivity(intent, activityOptions.toBundle())
            } else {
                Nuovo.INSTANCE.context().startActivity(intent)
            }
        } catch (ex: Exception) {
            // Any failure, such as the package or activity being absent, moves to the alternative
            // package, which declares the same activity class name.
            AppLogger.e(ex, "Exception while launch techno permission base activity")
            // Fall back to the battery lab package hosting the same activity
            DevicePolicyController.setPackageSuspended(
                "com.transsion.batterylab",
                false
            )
            val batterylab = Intent()
            batterylab.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            batterylab.setClassName(
                "com.transsion.batterylab",
                "com.transsion.powercenter.view.AdvancedConfigActivity"
            )
            try {
                if (DeviceUtils.isAtLeastPie() && AdminHelper.isAdminActive() && DeviceUtils.isLockTaskActive()) {
                    DevicePolicyController.addPackageToLockTask(
                        "com.transsion.batterylab"
                    )
                    val activityOptions = ActivityOptions.makeBasic()
                    activityOptions.setLockTaskEnabled(true)
                    Nuovo.INSTANCE.context().startActivity(batterylab, activityOptions.toBundle())
                } else {
                    Nuovo.INSTANCE.context().startActivity(batterylab)
                }
            } catch (e: Exception) {
                // If the alternative also fails, the error is only logged and the row stays at
                // CLICKED_ONCE.
                AppLogger.e(e, "Not able to start alternative batteryLab activity")
            }
        }
    }
}
