/*
 * Defines the contract for one entry in an app list: its package and ApplicationInfo, its label,
 * icon and launch intent, and a set of boolean state flags, most with a matching setter. An entry
 * also carries a position, a type code and paths or URIs for a first-install icon.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public interface IListItem {
  String getFirstInstallLocalIconPath();

  ApplicationInfo getAppInfo();

  boolean isVisible();

  boolean isSelected();

  boolean isToClearTask();

  boolean hasUpdate();

  boolean hasUnInstall();

  boolean hasInstallFirst();

  boolean isChildApp();

  boolean hasManyLaunchers();

  boolean isBrowser();

  boolean isBrowserShortcut();

  boolean isClickable();

  boolean isNotificationEnabled();

  int getPosition();

  int getType();

  String getLabel();

  Drawable getIcon();

  String getFirstInstallIconUri();

  Intent getLaunchIntent();

  String getApplicationPackageName();

  void setVisible(boolean visible);

  void setSelected(boolean marked);

  void setClearTask(boolean clearTask);

  void setBrowser(boolean isBrowser);

  void setUpdate(boolean update);

  void setUninstall(boolean uninstall);

  void setInstallFirst(boolean install);

  void setHasManyLaunchers(boolean has);

  void setPosition(int pos);

  void setNotificationEnabled(boolean notificationEnabled);

  void setClickable(boolean clickable);

  /**
   * Takes the Context needed to resolve the label, since getLabel itself takes no arguments.
   */
  void loadLabel(Context context);

  /**
   * Receives the ResolveInfo that the launch intent is built from; getLaunchIntent takes no
   * arguments and only returns the result.
   */
  void buildLaunchIntent(ResolveInfo info);
}
