/*
 * Routes both account broadcasts and account-list callbacks into one check that, once the SDK
 * holds a device auth token, may post a one-time EULA notification and then refreshes FRP
 * settings. The one-time behaviour rests on the "tos_shown_on_account_add" flag in
 * SecurePreferences, which is set before the notification is posted.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.accounts.Account
import android.accounts.OnAccountsUpdateListener
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import app.policy.DeviceAuthToken
import app.checkin.NotificationHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController

/**
 * Receives account updates and account removal broadcasts.
 */
class AccountChangedListener : BroadcastReceiver(), OnAccountsUpdateListener {

    override fun onReceive(context: Context, intent: Intent) {
        showEulaIfNeeded()
    }

    override fun onAccountsUpdated(accounts: Array<Account>) {
        showEulaIfNeeded()
    }

    /**
     * Builds the filter for the account-removed broadcast, so that removals run the same EULA and
     * FRP check as account-list updates when this receiver is registered with it.
     */
    fun accountRemovedFilter(): IntentFilter {
        return IntentFilter("android.accounts.action.ACCOUNT_REMOVED")
    }

    private fun showEulaIfNeeded() {
        // Only when the SDK is authenticated
        if (DeviceAuthToken.hasToken()) {
            val eulaUrl = SecurePreferences.getString("eula_url", null)
            if (!TextUtils.isEmpty(eulaUrl)) {
                // The EULA is posted only when it is enabled for the first account add and has not
                // been shown yet.
                val showEulaOnFirstAccountAdd = SecurePreferences.getBoolean("show_eula_on_first_account_add", false)
                val isFirstAccountLoginEulaShown = SecurePreferences.getBoolean("tos_shown_on_account_add", false)

                if (showEulaOnFirstAccountAdd && !isFirstAccountLoginEulaShown) {
                    AppLogger.i("going to show eula :)")
                    // Setting the flag before posting means any later update finds it true and
                    // skips the notification.
                    SecurePreferences.putValue("tos_shown_on_account_add", true)
                    // The id comes from the URL's hashCode, so the same URL always gives the same
                    // id; the 0 fallback applies only if getString returns null.
                    val eulaId = SecurePreferences.getString("eula_url", "default")?.hashCode() ?: 0

                    NotificationHelper.showEulaNotification(
                            eulaId,
                            "EULA",
                            SecurePreferences.getString("eula_message_on_first_account_add", ""),
                            "${SecurePreferences.getString("eula_url", "")}&&q=firstacc")
                }
            }

            // This runs on every call while authenticated, whether or not a EULA was configured or
            // shown.
            DevicePolicyController.updateFrpSettingsAsync()
        }
    }
}
