/*
 * Lists lock and unlock events by source, such as admin, SIM swap, scheduler, unlock code, lock
 * phases and developer API, each carrying a lowercase tag string.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.utils

enum class LockEvent constructor(var tag: String) {
    ADMIN_LOCKED("admin_lock"),
    ADMIN_UNLOCKED("admin_unlock"),
    SIM_SWAP_LOCK("sim_swap_lock"),
    SIM_SWAP_UNLOCK("sim_swap_unlock"),
    SCHEDULER_LOCK("scheduler_auto_lock"),
    SCHEDULER_UNLOCK("scheduler_auto_unlock"),
    UNLOCK_BY_CODE("unlock_by_code"),
    PHASE_ONE_LOCK("phase_one_lock"),
    PHASE_TWO_LOCK("phase_two_lock"),
    DEV_API_LOCKED("dev_api_lock"),
    DEV_API_UNLOCKED("dev_api_unlock"),
    UNKNOWN("unknown")
}
