package app.core

import com.fenvelia.mobilock.nuovo.sdk.Nuovo

/**
 * Sticky events held by the SDK's event bus.
 */
object StickyEvents {
    /** Drops every sticky event, so a screen created afterwards is not handed stale ones. */
    fun clearStickyEvents() {
        Nuovo.instance().bus().removeAllStickyEvents()
    }
}
