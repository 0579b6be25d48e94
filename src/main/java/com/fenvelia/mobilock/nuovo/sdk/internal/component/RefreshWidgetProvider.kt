/*
 * Shows a home-screen widget with a refresh button and tracks one refresh cycle. onUpdate binds
 * each widget's refresh_icon to a REFRESH_ACTION broadcast back to this provider. onReceive routes
 * that broadcast to refreshWidget, which asks the SDK's widget handler to start work; if the
 * handler accepts, it swaps the icon for a progress bar and sets the shared refreshing flag.
 * setRefreshing, called when the work ends, restores the icon and shows a success or failure toast
 * only if that flag was set. Toasts are posted to the main thread through ToastTask.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import app.core.ActionObserver
import app.core.CompletableSchedulers

class RefreshWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // The super call keeps the standard widget dispatch, so update broadcasts still reach
        // onUpdate.
        super.onReceive(context, intent)
        val action = intent.action
        if (REFRESH_ACTION == action) {
            refreshWidget(context)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (i in appWidgetIds.indices) {

            // Every widget gets the same intent and request code 0, so all of them share one
            // PendingIntent, which FLAG_UPDATE_CURRENT refreshes in place.
            val intent = Intent(context, RefreshWidgetProvider::class.java)
            intent.action = REFRESH_ACTION

            // Register for click
            val pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, DeviceUtils.applyIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            val views = RemoteViews(context.packageName, R.layout.refresh_mlp_layout)
            views.setOnClickPendingIntent(R.id.refresh_icon, pendingIntent)
            try {
                // If the app icon can't be set, the error is only logged and the widget is still
                // updated without it.
                views.setImageViewResource(R.id.widget_image, Nuovo.INSTANCE.context().applicationInfo.icon)
            } catch (e: Exception) {
                AppLogger.i("Exception while updating onUpdate of Widget %s", e.message)
            }

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], views)
        }
    }

    companion object WidgetUpdater {
        const val REFRESH_ACTION = "refresh_mlp"

        /**
         * Set only after the handler has accepted a refresh; setRefreshing reads it to decide
         * whether to show a toast, and always clears it.
         */
        private var refreshing: Boolean = false

        fun refreshWidget(context: Context) {
            try {
                var tryToRefresh = true
                // When offline, a no_internet toast is shown and the handler is never asked.
                if (!DeviceUtils.isNetworkConnected(Nuovo.INSTANCE.context())) {
                    showToast(R.string.no_internet)
                    tryToRefresh = false
                }

                if (tryToRefresh) {
                    // On Refresh click, trigger update and show the progress on the widget
                    val widgetHandler = Nuovo.INSTANCE.widgetHandler()
                    // A missing handler or a false return leaves both the widget and the
                    // refreshing flag untouched.
                    if (widgetHandler != null && widgetHandler.handle(context)) {
                        val views = RemoteViews(
                            Nuovo.INSTANCE.context().packageName,
                            R.layout.refresh_mlp_layout
                        )
                        views.setViewVisibility(R.id.refresh_icon, View.GONE)
                        views.setViewVisibility(R.id.progress_bar, View.VISIBLE)

                        val widget =
                            ComponentName(Nuovo.INSTANCE.context(), RefreshWidgetProvider::class.java)
                        val manager = AppWidgetManager.getInstance(Nuovo.INSTANCE.context())
                        // Updating by ComponentName changes every instance of this widget at once.
                        manager.updateAppWidget(widget, views)
                        refreshing = true
                    }
                }
            } catch (e: Exception) {
                AppLogger.i("Exception while refreshing Widget %s", e.message)
            }
        }

        fun setRefreshing(isSuccess: Boolean) {
            try {
                val views = RemoteViews(
                    Nuovo.INSTANCE.context().packageName,
                    R.layout.refresh_mlp_layout
                )
                views.setViewVisibility(R.id.progress_bar, View.GONE)
                views.setViewVisibility(R.id.refresh_icon, View.VISIBLE)

                val widget =
                    ComponentName(Nuovo.INSTANCE.context(), RefreshWidgetProvider::class.java)
                val manager = AppWidgetManager.getInstance(Nuovo.INSTANCE.context())
                manager.updateAppWidget(widget, views)

                // A call with no refresh started from the widget still resets the views but shows
                // no toast.
                if (refreshing) {
                    if (isSuccess) {
                        showToast(R.string.device_refresh_success)
                    } else {
                        showToast(R.string.device_refresh_fail)
                    }
                }
                refreshing = false
            } catch (e: Exception) {
                // Cleared on failure too, so a failed reset doesn't leave the flag set for the
                // next call.
                refreshing = false
                AppLogger.i("Exception while resetting Widget %s", e.message)
            }
        }

        fun showToast(messageResId: Int) {
            CompletableSchedulers.runOnMainThread(ToastTask(messageResId))
        }

        private class ToastTask(private val mMessageResId: Int) : ActionObserver() {
            override fun runAction() {
                Toast.makeText(Nuovo.INSTANCE.context(), mMessageResId, Toast.LENGTH_LONG).show()
            }
        }
    }
}
