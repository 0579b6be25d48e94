/*
 * Records consumed codes and answers whether a code has been seen before, through the database's
 * usedCodesDao. save() wraps the code in a new entity with id 0 and inserts it, and isCodeUsed()
 * looks it up by value; both swallow database errors.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger

class UsedCodes {
    @JvmField
    var id: Long = 0

    @JvmField
    var mCode: String? = null

    interface Columns {
        companion object {
            const val ID = "id"
            const val CODE = "code"
        }
    }

    companion object {
        fun save(code: String?) {
            try {
                UsedCodes().apply {
                    mCode = code
                }.run {
                    Nuovo.instance().database()!!.usedCodesDao().insert(this)
                }
            } catch (ignore: Exception) {

            }
        }

        fun isCodeUsed(code: String?): Boolean {
            val used: Boolean = try {
                val entity = Nuovo.instance().database()!!.usedCodesDao().findByCode(code)
                (entity != null)
            } catch (ignore: Exception) {
                // A failed lookup reports false, the same result as an unused code.
                false
            }

            AppLogger.logger.i("isUsed code %s used - %s", code, used)

            return used
        }
    }
}
