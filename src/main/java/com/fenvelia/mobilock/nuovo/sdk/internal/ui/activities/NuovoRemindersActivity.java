/*
 * Lock-task activity that shows reminders by placing a new MessagesFragment into message_container
 * each time it is created.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities;

import android.os.Bundle;

import com.fenvelia.mobilock.nuovo.sdk.R;

import app.fragments.MessagesFragment;
import app.result.MessageHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class NuovoRemindersActivity extends LockTaskActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminders_activity);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.message_container, new MessagesFragment())
                .commit();
    }

    /**
     * If this object is registered with EventBus, the latest sticky MessageHolder is delivered
     * here on the main thread when registration happens and on later posts. The handler body is
     * empty, so delivery has no effect.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public final void onEventMainThread$app_fullsdkRelease(MessageHolder message) {}
}
