/*
 * Empty final class that declares no members and no constructor.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp;

public final class WebAppConstants {}
