/*
 * Reads any JSON value into a tree and, only for the outermost value of the document, replaces an
 * object with its "data" member when that member is an object or array, then lets the next adapter
 * Gson would choose build the result. Writing goes straight to that delegate, and nullSafe passes
 * null through as JSON null in both directions.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

class JsonTypeAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
        // getDelegateAdapter skips this factory, so the delegate is never this wrapper again and
        // reading cannot recurse forever.
        val delegateAdapter = gson.getDelegateAdapter(this, type)
        val adapter = gson.getAdapter(JsonElement::class.java)

        // Unwraps a top-level "data" object or array before delegating
        return object : TypeAdapter<T>() {
            @Throws(IOException::class)
            override fun read(reader: JsonReader): T {
                // The path is checked before reading, because reading moves it; "$" means the
                // reader is at the root, so nested values are never unwrapped.
                val topLevel = reader.path == "$"
                var element = adapter.read(reader)
                if (topLevel && element.isJsonObject) {
                    val jObj = element.asJsonObject
                    // A "data" member that is a primitive or null leaves the whole object in
                    // place, e.g. {"data":5} is delegated unchanged.
                    if (jObj.has("data") && jObj.get("data").isJsonObject) {
                        element = jObj.get("data")
                    } else if (jObj.has("data") && jObj.get("data").isJsonArray) {
                        element = jObj.getAsJsonArray("data")
                    }
                }
                return delegateAdapter.fromJsonTree(element)
            }

            @Throws(IOException::class)
            override fun write(writer: JsonWriter, value: T) {
                delegateAdapter.write(writer, value)
            }
        }.nullSafe()

    }

}
