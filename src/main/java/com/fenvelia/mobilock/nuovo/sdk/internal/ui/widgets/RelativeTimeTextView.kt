package com.fenvelia.mobilock.nuovo.sdk.internal.ui.widgets

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.TextView

/**
 * Shows a moment as time relative to now ("5 minutes ago").
 */
class RelativeTimeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    private var referenceTime = -1L

    fun setReferenceTime(referenceTime: Long) {
        this.referenceTime = referenceTime
        text = DateUtils.getRelativeTimeSpanString(referenceTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
    }
}
