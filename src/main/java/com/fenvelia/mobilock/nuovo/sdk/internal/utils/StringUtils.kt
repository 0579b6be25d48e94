/*
 * Small string helpers: emptiness checks that accept null, capitalization, and prefix or delimiter
 * trimming that returns the input unchanged when nothing matches.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import android.text.TextUtils
import java.util.Locale

object StringUtils {
    fun capitalize(original: String): String {
        if (original.isEmpty()) {
            return original
        }
        return original.substring(0, 1).uppercase(Locale.getDefault()) + original.substring(1)
    }

    const val EMPTY: String = ""

    /**
     * Returns only the first character, upper-cased, so "hello" gives "H" rather than "Hello".
     */
    fun capitalizeFirstChar(original: String): String {
        return if (original.isEmpty().not()) {
            capitalize(original[0].toString())
        } else original
    }

    fun isEmpty(original: String?): Boolean {
        return TextUtils.isEmpty(original)
    }

    fun isNotEmpty(original: String?): Boolean {
        return !isEmpty(original)
    }

    /**
     * For example, ("v1.2", "v") gives "1.2", and ("v1.2", "x") gives "v1.2".
     */
    fun removePrefix(str: String, prefix: String): String {
        if (isEmpty(str) || isEmpty(prefix) || !str.startsWith(prefix)) {
            return str
        }
        return str.substring(prefix.length)
    }

    fun substringBefore(str: String, delimiter: String?): String? {
        if (isEmpty(str) || delimiter == null) {
            return str
        }
        // An empty delimiter matches at index 0, so the text before it is empty.
        if (delimiter.isEmpty()) {
            return EMPTY
        }
        val pos: Int = str.indexOf(delimiter)
        if (pos == -1) {
            return str
        }
        return str.substring(0, pos)
    }
}
