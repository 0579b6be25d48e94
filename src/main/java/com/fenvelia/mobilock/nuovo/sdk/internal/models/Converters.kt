/*
 * Turns a string list into a JSON array string and back with Gson. A null list maps to null, and
 * null or unparsable JSON reads back as an empty list.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

object Converters {

    @JvmStatic
    fun listToString(list: List<String>?): String? {
        if (list == null) {
            return null
        }
        val gson = Gson()
        return gson.toJson(list)
    }

    @JvmStatic
    fun stringToList(json: String?): List<String> {
        if (json == null) {
            return ArrayList()
        }
        return try {
            val gson = Gson()
            // The anonymous TypeToken subclass keeps the List<String> element type, which generics
            // would otherwise lose at runtime.
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson(json, type)
        } catch (e: Exception) {
            ArrayList()
        }
    }
}
