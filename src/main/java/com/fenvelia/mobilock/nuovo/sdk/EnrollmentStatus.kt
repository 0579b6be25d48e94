/*
 * Lists enrollment states, each pairing a numeric code with a description; codes are distinct, but
 * three Knox states share one description, so compare by constant or code instead. Enum constants
 * are single shared instances, so setCode and setDescription change the values for every user of
 * that constant.
 */
package com.fenvelia.mobilock.nuovo.sdk

/**
 * Enum containing the enrollment status and related error messages for the Nuovo MDM.
 */
enum class EnrollmentStatus(private var mCode: Int, private var mDescription: String?) {

    IN_PROGRESS(1, "STARTED"),
    DEVICE_NOT_SUPPORTED(1001, "ENROLLMENT NOT SUPPORTED"),
    NOT_READY_FOR_INLINE_ENROLLMENT(1002, "NOT_READY_FOR_INLINE_ENROLLMENT"),
    FAILED(-1, "RUNTIME REASON"),
    WAITING_FOR_DEVICE_ADMIN(1003, "KNOX_ACTIVATION"),
    KNOX_ACTIVATION_IN_PROGRESS(1004, "KNOX_ACTIVATION"),
    KNOX_ACTIVATION_COMPLETE(1005, "KNOX_ACTIVATION"),
    ENROLLED(1006, "SUCCESS"),
    ENROLLMENT_CANCELLED_BY_USER(1007, "Enrollment Cancelled by User"),
    DEVICE_DELETED(1008, "DEVICE_DELETED");

    fun code(): Int {
        return mCode
    }

    fun description(): String? {
        return mDescription
    }

    fun setCode(code: Int) {
        mCode = code
    }

    fun setDescription(description: String?) {
        mDescription = description
    }

    companion object {
        /**
         * These error codes, 2000 to 2003, are plain Ints outside the enum and are not returned by
         * code().
         */
        const val NO_INTERNET = 2000 + 1;
        const val UNKNOWN = 2000 + 0;
        const val CHECKIN_FAILED = 2000 + 2;
        const val KNOX_ACTIVATION_FAILED = 2000 + 3;
    }
}
