/*
 * Holds one mutable PolicyState per RestrictionType, shared by every caller;
 * DevicePolicyController rewrites these states in place before applying them. A separate set,
 * policyStates, holds three initial states. States compare and hash by their type name, so any set
 * of them keeps at most one state per type.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.os.Bundle
import android.text.TextUtils

object PolicyStore {
    /**
     * Starts with the safe-mode, USB-debugging and USB-storage states, all disabled; the initial
     * capacity of 3 does not cap its size.
     */
    var policyStates: MutableSet<PolicyState> = HashSet(3)

    /**
     * This will be different from policyStates as in this case
     * we are looking policy per type rather than getting all policies for all types
     */
    var statesByType = HashMap<RestrictionType, PolicyState>(3)

    init {
        policyStates.add(PolicyState(RestrictionType.ENABLE_SAFE_MODE, false))
        policyStates.add(PolicyState(RestrictionType.ENABLE_USB_DEBUGGING, false))
        policyStates.add(PolicyState(RestrictionType.ENABLE_USB_STORAGE, false))

        // Every enum value gets a disabled state, so lookups by any type find an entry.
        for (restrictionType in RestrictionType.values()) {
            statesByType.put(restrictionType, PolicyState(restrictionType, false))
        }
    }

    enum class RestrictionType {
        ENABLE_SAFE_MODE,
        ENABLE_USB_DEBUGGING,
        ENABLE_USB_STORAGE,
        ENABLE_FACTORY_RESET,

        ENABLE_STATUS_BAR,
        ALLOW_OUTGOING_CALLS,
        ALLOW_RX_TX_SMS,
        ENABLE_ADD_USER,
        ENABLE_FUN,
        ENABLE_SYSTEM_ERROR_DIALOGS,
        ENABLE_SYSTEM_WINDOWS,
        ENABLE_FRP,
        ENABLE_ACCOUNT_CREATION,
        ENABLE_KEYGUARD,
        ALLOW_RECENT_KEY,
        BLOCK_PACKAGE_UNINSTALLATION,
        ALLOW_ADMIN_TOGGLE,
        ALLOW_GOOGLE_ASSISTANT,
        ENABLE_ADVANCE_FRP,
        ENABLE_AUTO_DATE_TIME,
        ENABLE_OVERLAYS,

        UNKNOWN_SOURCES_POLICY,
        ALLOW_ALL_APPS,
        ALLOW_CAMERA
    }

    class PolicyState(val type: RestrictionType, var enabled: Boolean) {

        var extras: Bundle? = null
            set(extras) {
                // Stores a copy of the given Bundle, so later changes by the caller do not reach
                // the stored extras; null clears them.
                field = extras?.let { Bundle(it) }
            }

        /**
         * Only the type decides equality; enabled and extras are ignored, so two states of the
         * same type with different flags count as equal.
         */
        override fun equals(o: Any?): Boolean {
            // Two states are equal when they are for the same policy type
            return TextUtils.equals(type.name, (o as PolicyState).type.name)
        }

        override fun hashCode(): Int {
            return type.name.hashCode()
        }
    }
}
