/*
 * Fetches the server's pending push messages and hands each message's data to the
 * CommandDispatcher. The enum singleton keeps a fetching flag so that only one fetch runs at a
 * time. fetchPendingPushes sets the flag under the lock and subscribes on the io scheduler;
 * onError and the end of onNext clear it. onCompleted does nothing.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers;

import com.fenvelia.mobilock.nuovo.sdk.Nuovo;
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger;
import com.fenvelia.mobilock.nuovo.sdk.internal.commands.CommandDispatcher;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.GcmPullResponse;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public enum PendingPushManager {
    INSTANCE;

    /**
     * volatile because the flag is cleared from the subscriber's io thread, and the next caller on
     * another thread must see that write; the check-and-set itself happens inside synchronized.
     */
    private volatile boolean fetching;
    private CommandDispatcher commandExecutor = CommandDispatcher.Companion.getInstance();


    public final void fetchPendingPushes() {
        synchronized (this) {
            if (!fetching) {
                fetching = true;
            } else {
                // A fetch is already running; this call is dropped.
                return;
            }
        }

        // The Observable makes no request until it is subscribed below.
        Observable<List<GcmPullResponse>> pendingPushes =
                Nuovo.Companion.instance().api$app_fullsdkRelease().getPendingPush();

        if (pendingPushes != null) {
            // subscribeOn moves the request and the subscriber callbacks onto an io thread, so the
            // caller returns without waiting.
            pendingPushes = pendingPushes.subscribeOn(Schedulers.io());
        }

        pendingPushes.subscribe(new Subscriber<List<GcmPullResponse>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Clearing the flag on error lets a later call retry; without it, every future
                // fetch would be dropped.
                fetching = false;
                AppLogger.INSTANCE.error(e, "Exception while fetching pending pushes");
            }

            @Override
            public void onNext(List<GcmPullResponse> gcmPullResponses) {
                // A null or empty list only logs, then still reaches the flag reset at the end.
                if (gcmPullResponses != null && gcmPullResponses.size() > 0) {
                    for (GcmPullResponse pullResponse : gcmPullResponses) {
                        try {
                            AppLogger.INSTANCE.debug("Going to execute pending id = %s ", pullResponse.getJobId());
                        } catch (Exception e) {
                            AppLogger.INSTANCE.error(e, "Exception while print pending push details");
                        }
                        // The dispatcher field is read for each item, and an item is skipped
                        // rather than failing the loop when the field is null.
                        CommandDispatcher pushCommandExecutor = PendingPushManager.this.commandExecutor;
                        if (pushCommandExecutor == null) {
                            continue;
                        }

                        pushCommandExecutor.dispatch(pullResponse.getData$app_fullsdkRelease());
                    }
                } else {
                    AppLogger.INSTANCE.debug("Get null or empty pending push list");
                }

                // The reset comes after all items are dispatched, so a call that arrives during
                // dispatch is dropped instead of fetching the same pushes again.
                fetching = false;

            }
        });
    }
}
