/*
 * Hosts the web app view with a loading spinner, a page progress bar, a pull-to-refresh wrapper
 * and an offline panel, and switches between them as the engine reports progress, loading state
 * and error codes through the WebAppBridge methods. findViews must run after the children are
 * inflated and before any bridge call, because the other methods reach the views through non-null
 * assertions and only log the resulting exception. setLoading records whether loading has
 * finished, and setProgress reads that flag so it ends the loading state only once, at 95 percent.
 * A tap on the offline panel or a pull-to-refresh goes through the companion helpers, which reload
 * the engine and clear the error state.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.ConnectivityMonitor

internal class WebAppContainer @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs), WebAppBridge {

    var swipeRefreshLayout: SwipeRefreshLayout? = null

    var offlineContainer: LinearLayout? = null
    var offlineImage: ImageView? = null
    var offlineHeading: TextView? = null
    var offlineMessage: TextView? = null
    var webAppLoader: ProgressBar? = null

    var progressBar: ProgressBar? = null
    var engine: WebAppEngine? = null
    private var url: String? = null

    /**
     * Set by setLoading to the opposite of its argument; it stops setProgress from ending the
     * loading state again after it has already ended.
     */
    private var loadingDone = false

    fun findViews() {
        try {

            // Only direct children are scanned. The engine is the one view looked up deeper,
            // inside the swipe layout, so it stays null if the swipe layout is not found.
            for (i in 0 until childCount) {
                val v: View = getChildAt(i)
                val id = v.id
                if (id == R.id.offlineContainer) {
                    this.offlineContainer = v as LinearLayout
                } else if (id == R.id.offlineHeading) {
                    this.offlineHeading = v as TextView
                } else if (id == R.id.offlineMessage) {
                    this.offlineMessage = v as TextView
                } else if (id == R.id.offlineImage) {
                    this.offlineImage = v as ImageView
                } else if (id == R.id.webapp_loader) {
                    this.webAppLoader = v as ProgressBar
                } else if (id == R.id.loader) {
                    this.progressBar = v as ProgressBar
                } else if (id == R.id.swipeView) {
                    this.swipeRefreshLayout = v as SwipeRefreshLayout
                    engine = this.swipeRefreshLayout?.findViewById(R.id.webAppEngine)
                }
            }
            // If the offline panel or the swipe layout was not found, these assertions throw, the
            // catch below logs the exception, and no reload listener is attached.
            this.offlineContainer!!.setOnClickListener {
                reloadOnClick(this, it)
            }
            swipeRefreshLayout!!.setOnRefreshListener { reloadPage(this) }
        } catch (ex: Exception) {
            AppLogger.e(ex, "Exception in onProgressChanged")
        }
    }

    companion object {

        /**
         * Reloads the engine and passes 200 to setErrorCode, which hides the offline panel;
         * reloadOnClick below does the same for a tap on that panel.
         */
        private fun reloadPage(containerper: WebAppContainer) {
            val container = containerper
            container.engine!!.reload()
            container.setErrorCode(200)
        }

        private fun reloadOnClick(containerper: WebAppContainer, view: View) {
            val container = containerper
            container.engine!!.reload()
            container.setErrorCode(200)
        }
    }

    override fun setErrorCode(code: Int) {
        try {
            // The progress call has to come first. If loading has not finished, setProgress(100)
            // calls setLoading(false), which shows the engine and hides the offline panel, and the
            // next two lines undo that. In the reverse order the offline panel would end up
            // hidden.
            if (code != 200) {
                this.setProgress(100)
                engine!!.visibility = View.GONE
                offlineContainer!!.visibility = View.VISIBLE
            } else {
                offlineContainer!!.visibility = View.GONE
            }

            // Connectivity state is refreshed for every code, including 200.
            if (ConnectivityMonitor.isConnected()) {
                ConnectivityMonitor.markOnline(true)
            } else {
                ConnectivityMonitor.markOffline(true)

            }

        } catch (ex: Exception) {
            AppLogger.e(ex, "Exception in onError")
        }
    }

    override fun setProgress(progress: Int) {
        try {
            if (SdkVersions.isNougatOrLater()) {
                progressBar!!.setProgress(progress, true)
            } else {
                progressBar!!.progress = progress
            }

            // For example, 50 shows the bar and 100 hides it; values below 0 or above 99 also hide
            // it.
            if (progress in 0..99) {
                progressBar!!.visibility = View.VISIBLE
            } else {
                progressBar!!.visibility = View.GONE
            }

            // Loading ends at 95 rather than 100, so at 97 the engine is already shown while the
            // bar is still visible.
            if (progress >= 95 && !loadingDone) {
                setLoading(false)
            }
        } catch (ex: Exception) {
            AppLogger.e(ex, "Exception in onProgressChanged")
        }
    }

    override fun setTitle(url: String?) {
        this.url = url
    }

    override fun setLoading(loading: Boolean) {
        try {
            if (loading) {
                webAppLoader!!.visibility = View.VISIBLE
                engine!!.visibility = View.INVISIBLE
                // The engine is hidden and shifted 1000 pixels down. The else branch slides it
                // back to 0 only when it is not already visible, so repeated calls do not restart
                // the animation.
                engine!!.animate().translationY(1000f)
                swipeRefreshLayout!!.isRefreshing = true
                offlineContainer!!.visibility = View.GONE
            } else {
                if (engine!!.visibility != View.VISIBLE) {
                    engine!!.visibility = View.VISIBLE
                    engine!!.animate().translationY(0f)
                }
                webAppLoader!!.visibility = View.INVISIBLE
                swipeRefreshLayout!!.isRefreshing = false
                offlineContainer!!.visibility = View.GONE
            }
            loadingDone = !loading
        } catch (ex: Exception) {
            AppLogger.e(ex, "Exception in onLoading")
        }
    }

    override fun close() {
        // Reloads the address last stored by setTitle. setTitle must have stored a non-null value
        // first, otherwise url!! throws here.
        engine?.loadUrl(url!!)
    }

}
