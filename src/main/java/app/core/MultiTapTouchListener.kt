package app.core

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * A generic OnTouchListener that allows for registering multiple taps
 * on a view. Subclasses implement `onSingleTap()` and `onTripleTap()`.
 */
abstract class MultiTapTouchListener @JvmOverloads constructor(private val targetTapCount: Int = 2) : View.OnTouchListener {
    /**
     * Count of taps in the current sequence. It resets to 1 when a tap comes later than the double
     * tap timeout.
     */
    var tapCount: Int = 0
    var lastTapTime: Long = 0
    var lastDownTime: Long = 0

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the listener must be
     * created on a looper thread.
     */
    var handler: Handler = Handler()

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> lastDownTime = System.currentTimeMillis()
            MotionEvent.ACTION_UP -> {
                // Any new tap cancels a pending onSingleTap. This is how a third tap suppresses
                // the two-tap callback.
                handler.removeCallbacksAndMessages(null)
                // A press held longer than the tap timeout is not a tap, so it discards the
                // sequence and then counts as a fresh first tap.
                if ((System.currentTimeMillis() - lastDownTime) > ViewConfiguration.getTapTimeout()) {
                    tapCount = 0
                    lastTapTime = 0
                }

                if (tapCount > 0 && (System.currentTimeMillis() - lastTapTime) < ViewConfiguration.getDoubleTapTimeout())
                    tapCount += 1
                else
                    tapCount = 1

                lastTapTime = System.currentTimeMillis()

                // when takes the first match, so a targetTapCount of 2 or 3 never reaches
                // onTargetTaps.
                when {
                    tapCount == 3 -> {
                        onTripleTap()
                    }
                    tapCount == 2 -> {
                        handler.postDelayed({
                            onSingleTap()
                        }, ViewConfiguration.getDoubleTapTimeout().toLong())
                    }
                    tapCount == targetTapCount -> {
                        onTargetTaps()
                    }
                }
            }
        }
        // Consumes every event, so the view's own click handling does not receive them.
        return true
    }

    /**
     * Called once two taps are not followed by a third within the double tap timeout
     */
    abstract fun onSingleTap()

    /**
     * Called when the target tap count is reached; does nothing
     */
    fun onTargetTaps() {
    }

    /**
     * Called when a triple tap is detected
     */
    abstract fun onTripleTap()
}
