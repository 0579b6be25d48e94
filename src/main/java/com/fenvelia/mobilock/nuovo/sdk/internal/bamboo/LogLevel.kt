/*
 * Maps six log severities to integer values and bracketed tags, with a reverse lookup from integer
 * to level built once when the companion initializes.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo

enum class LogLevel(val value: Int) {
    VERBOSE(2) {
        override fun toString(): String = "[VERBOSE]"
    },
    DEBUG(3) {
        override fun toString(): String = "[DEBUG]"
    },
    INFO(4) {
        override fun toString(): String = "[INFO]"
    },
    WARN(5) {
        override fun toString(): String = "[WARN]"
    },
    ERROR(6) {
        override fun toString(): String = "[ERROR]"
    },
    ASSERT(7) {
        override fun toString(): String = "[WTF]"
    };

    companion object Factory {
        private val levelsByValue: MutableMap<Int, LogLevel> = HashMap()

        /**
         * Fills the lookup from every constant; the six values are distinct, so no entry
         * overwrites another.
         */
        init {
            for (level in values()) {
                levelsByValue[level.value] = level
            }
        }

        /**
         * Returns null for any integer outside 2..7; for example, 7 gives ASSERT and 1 gives null.
         */
        fun fromValue(value: Int): LogLevel? {
            return levelsByValue[value]
        }
    }
}
