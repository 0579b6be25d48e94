/*
 * Turns a pulled push payload, a job id plus a body of JSON elements, into a Bundle of strings.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import android.os.Bundle
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class GcmPullResponse {

    @SerializedName("job_id")
    var jobId: String? = null

    @SerializedName("body")
    var body: Body? = null

    /**
     * Each gcm_body entry becomes a string: JSON objects as their JSON text, and other elements
     * through asString. collapse_key and job_id are written after the entries, so they replace
     * body keys of the same name, and job_id is put even when null.
     */
    internal val data: Bundle
        get() {
            val bundle = Bundle()

            body?.let {
                if (it.data != null && it.data!!.size > 0) {
                    val entries = it.data!!.entries
                    for ((key, value1) in entries) {
                        val value = if (value1 is JsonObject) value1.toString() else value1.asString
                        bundle.putString(key, value)
                    }
                }
                bundle.putString("collapse_key", it.collapseKey)
            }

            bundle.putString("job_id", jobId)
            return bundle

        }

    class Body {

        /**
         * Gson keeps this default when the JSON omits collapse_key, because Body has a no-argument
         * constructor.
         */
        @SerializedName("collapse_key")
        var collapseKey = "do_not_collapse"

        @SerializedName("gcm_body")
        var data: HashMap<String, JsonElement>? = null
    }

}
