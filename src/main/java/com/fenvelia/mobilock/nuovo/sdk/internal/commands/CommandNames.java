/*
 * Holds the command action strings as compile-time constants, each prefixed with "nuovo.". Callers
 * use them statically, and the private constructor makes INSTANCE the only object of this class.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.commands;

/**
 * Action names of the commands the SDK handles.
 * */
public final class CommandNames {

    /**
     * Singleton reference; it carries no state, since every member here is a static constant.
     */
    public static final CommandNames INSTANCE = new CommandNames();

    private CommandNames() {

    }

    public static final String SETTINGS_CHANGED_ACTION = "nuovo.settings_changed";

    public static final String MESSAGE_ACTION = "nuovo.message";

    public static final String AWAKE_ACTION = "nuovo.awake";

    public static final String UPLOAD_LOGS_ACTION = "nuovo.upload_logs";

    public static final String UPLOAD_DIAGNOSTICS_ACTION = "nuovo.upload_diagnostics";

    public static final String EMM_GOOGLE_TOKEN_ACTION = "nuovo.emm_google_token";

    public static final String EMM_FACTORY_RESET_ACTION = "nuovo.emm_factory_reset";

    public static final String DELETE_DEVICE_ACTION = "nuovo.delete_device";

    public static final String MIGRATE_TO_AFW_ACTION = "nuovo.migrate_to_afw";

    public static final String DEVICE_PROPERTIES_CHANGED_ACTION = "nuovo.device_properties_changed";
}
