/*
 * Pairs a Play services Status with an integer result code.
 */
package app.result

import com.google.android.gms.common.api.Status

class StatusResult(
    val status: Status,
    val resultCode: Int
)
