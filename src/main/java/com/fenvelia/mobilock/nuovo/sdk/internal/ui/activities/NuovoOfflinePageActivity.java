/*
 * Lock-task activity for the offline page. After inflating its layout, it places a new
 * WebViewFragment, created with true and null, into message_container and replaces any fragment
 * there.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities;

import android.os.Bundle;

import com.fenvelia.mobilock.nuovo.sdk.R;

import app.fragments.WebViewFragment;

public final class NuovoOfflinePageActivity extends LockTaskActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_page_activity);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.message_container, WebViewFragment.Companion.newInstance(true, null))
                .commit();
    }
}
