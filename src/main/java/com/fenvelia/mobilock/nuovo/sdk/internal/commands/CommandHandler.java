/*
 * Contract for handling a named command that arrives either inside an Intent or inside a Bundle,
 * together with a Context.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface CommandHandler {

    void handleIntent(Context context, Intent intent, String command);

    void handleBundle(Context context, Bundle commandBundle, String command);
}
