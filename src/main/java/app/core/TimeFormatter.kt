/*
 * Parses and formats clock times and timestamps with SimpleDateFormat in the default time zone.
 * parseTime reads 12-hour "hh:mm a" strings and retries with Locale.US when the default locale
 * cannot parse them; parseTimeOfDay moves the parsed hour and minute onto today's date.
 * formatTimeOfDay chooses 24-hour or 12-hour output from the system setting through the SDK
 * context, and the other helpers compare or format millisecond timestamps. Parse and format
 * failures are absorbed and turned into fallback values rather than thrown.
 */
package app.core

import android.annotation.SuppressLint
import android.text.format.DateFormat
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.getInstance
import java.util.Date
import java.util.Locale

class TimeFormatter {

    companion object {

        @SuppressLint("SimpleDateFormat")
        fun parseTime(time: String): Date {
            var date: Date? = null
            val sdf = SimpleDateFormat("hh:mm a")
            try {
                date = sdf.parse(time)
            } catch (e: ParseException) {
                e.printStackTrace()
                val sdf2 = SimpleDateFormat("hh:mm a", Locale.US)
                try {
                    date = sdf2.parse(time)
                } catch (el: ParseException) {
                    el.printStackTrace()
                }
            }
            return date ?: Date()
        }

        @SuppressLint("SimpleDateFormat")
        fun parseTimeOfDay(time: String): Calendar {
            val date = parseTime(time)
            val dateTime = getInstance()
            dateTime.time = date
            return getInstance().apply {
                set(Calendar.HOUR_OF_DAY, dateTime.get(Calendar.HOUR_OF_DAY))
                set(Calendar.MINUTE, dateTime.get(Calendar.MINUTE))
                set(Calendar.SECOND, 0)
            }
        }

        /**
         * Zero or negative millis count as not this month. Year and month are compared in the
         * default zone, so the same month in different years does not match.
         */
        fun isSameMonth(millis: Long): Boolean {
            if (millis <= 0) return false
            try {
                val nowDate = getInstance()
                val dateTime = getInstance()
                dateTime.timeInMillis = millis
                return nowDate.get(Calendar.YEAR) == dateTime.get(Calendar.YEAR) &&
                        nowDate.get(Calendar.MONTH) == dateTime.get(Calendar.MONTH)
            } catch (e: Exception) {
            }
            return false
        }

        @SuppressLint("SimpleDateFormat")
        fun formatTimeOfDay(millis: Long): String {
            var time = Date(millis)
            var formatString = "h:mm a"
            try {
                // Proceed with checking if it is 24hr or not.
                if (DateFormat.is24HourFormat(
                        Nuovo.INSTANCE.context()
                    )
                ) {
                    formatString = "HH:mm"
                }
                val format = SimpleDateFormat(formatString)
                return format.format(time)
            } catch (e: Exception) {
                var dateStr: String = ""
                try {
                    val format = SimpleDateFormat(formatString, Locale.US)
                    dateStr = format.format(time)
                } catch (e: Exception) {
                }
                return dateStr
            }
        }

        fun now(): Date {
            return getInstance().time
        }

        /**
         * Uses a day-first pattern with millisecond precision in the default zone. Any Throwable
         * is logged and null is returned.
         */
        fun formatDateTime(millis: Long): String? {
            var formattedDateTime: String? = null
            try {
                val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS")
                val calendar = getInstance()
                calendar.timeInMillis = millis
                formattedDateTime = format.format(calendar.time)
            } catch (e: Throwable) {
                AppLogger.logException(e, "Exception while formating date")
            }
            return formattedDateTime
        }
    }


}
