/*
 * Shows the additional-setup screen by placing an AdditionalSetupFragment, created with true, in
 * the layout's message container. A sticky FailureResult closes it, so a failure posted earlier
 * still closes the screen once the activity is registered.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.os.Bundle
import app.fragments.AdditionalSetupFragment
import app.result.FailureResult
import app.result.MessageHolder
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NuovoAdditionalSetupActivity : LockTaskActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.addition_setup_screen)
        // Plain commit is used here; onCreate runs before the activity can have saved its state.
        supportFragmentManager.beginTransaction().replace(R.id.message_container,
                AdditionalSetupFragment.newInstance(true)).commit()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    internal fun onEventMainThread(messageHolder: MessageHolder?) {
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    internal fun onEventMainThread(event: FailureResult) {
        AppLogger.logger.info("Received ConfirmCheckInError event in NuovoAdditionalSetupActivity. Going to finish it")

        try {
            finish()
        } catch (ignore: Exception) {

        }
    }
}
