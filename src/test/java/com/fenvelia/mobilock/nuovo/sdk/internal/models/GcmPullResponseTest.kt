package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import testsupport.AppTestRunner

@RunWith(AppTestRunner::class)
class GcmPullResponseTest {

    private val gson = GsonBuilder().registerTypeAdapterFactory(JsonTypeAdapterFactory()).create()

    @Test
    fun pendingPushIsUnwrappedFromDataAndFlattenedIntoExtras() {
        val json = """{"data": {"job_id": "42", "body": {"collapse_key": "nuovo.message",
            "gcm_body": {"title": "Pay", "job_id": "7", "payload": {"a": 1}}}}}"""

        val extras = gson.fromJson(json, GcmPullResponse::class.java).data

        assertEquals("Pay", extras.getString("title"))
        assertEquals("{\"a\":1}", extras.getString("payload"))
        assertEquals("nuovo.message", extras.getString("collapse_key"))
        // job_id of the response wins over a gcm_body entry of the same name
        assertEquals("42", extras.getString("job_id"))
    }

    @Test
    fun onlyTheTopLevelIsUnwrappedFromData() {
        val json = """{"job_id": "42", "body": {"collapse_key": "nuovo.message", "data": {"note": "x"},
            "gcm_body": {"title": "Pay"}}}"""

        val extras = gson.fromJson(json, GcmPullResponse::class.java).data

        assertEquals("Pay", extras.getString("title"))
        assertEquals("nuovo.message", extras.getString("collapse_key"))
    }
}
