/*
 * Wraps one installed app's ApplicationInfo as an IListItem, giving its label, icon, version and
 * launch intent. Label and icon are loaded lazily, and both depend on whether the APK file at
 * sourceDir still exists, which is tracked in mMounted. When the APK is missing, the label falls
 * back to the package name and the icon to the platform's default app icon. Version data is
 * fetched from PackageManager on each call rather than cached. getLabel returns null until
 * loadLabel has run, and the notification, uninstall, click, browser and launcher members return
 * fixed values and ignore their setters.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import java.io.File

class AppModel(private val mContext: Context, private val appInfo: ApplicationInfo) : IListItem {

    /**
     * Path of the installed APK; whether this file exists decides if the label and icon can be
     * read from the package or must fall back.
     */
    private val mApkFile: File

    private var mIcon: Drawable? = null
    private var label: String? = null
    /**
     * Set true when a label or icon lookup finds the APK present and false when one finds it
     * missing; a false value makes the next loadLabel or getIcon check the file again.
     */
    private var mMounted: Boolean = false

    /**
     * List state kept only in memory in this object and returned unchanged by the matching
     * getters; nothing here persists it.
     */
    private var position: Int = 0
    private var isSelected: Boolean = false
    private var isVisible: Boolean = true

    private var mInstall: Boolean = false
    private var mUpdate: Boolean = false


    init {
        mApkFile = File(appInfo.sourceDir)
    }

    /**
     * Queried on every access, first with no flags and then with GET_UNINSTALLED_PACKAGES, which
     * also covers packages removed with their data kept. If both fail it falls back to an empty
     * PackageInfo, so getVersionName gives "" and getVersionCode gives 0 for an unknown package.
     */
    private val packageInfo: PackageInfo
        get() {
            var pi: PackageInfo? = null
            try {
                pi = mContext.packageManager.getPackageInfo(appInfo.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) { /* eat it */
            }

            if (pi == null) {
                try {
                    pi = mContext.packageManager
                        .getPackageInfo(appInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES)

                } catch (e: PackageManager.NameNotFoundException) { /* eat it */
                }

            }

            return pi ?: PackageInfo()

        }

    fun getVersionName(): String {
        return packageInfo.versionName ?: ""
    }

    fun getVersionCode(): Int {
        return packageInfo.versionCode
    }

    /**
     * Reloads only when no label is cached or the last check found the APK missing. A present APK
     * yields the label from PackageManager and a missing one yields the package name. The context
     * must be non-null even when nothing is reloaded, and when it belongs to this same package the
     * label is replaced by the package name.
     */
    override fun loadLabel(context: Context?) {
        if (label == null || !mMounted) {
            if (!mApkFile.exists()) {
                mMounted = false
                label = appInfo.packageName
            } else {
                mMounted = true
                label = appInfo.loadLabel(context!!.packageManager).toString()

                if (label == null) {
                    label = appInfo.packageName
                }
            }
        }

        if (appInfo.packageName == context!!.packageName) {
            label = applicationPackageName.toString()
        }
    }

    override fun isNotificationEnabled(): Boolean {
        return false
    }

    override fun setNotificationEnabled(enabled: Boolean) {

    }

    override fun hasUnInstall(): Boolean {
        return false
    }

    override fun setUninstall(uninstall: Boolean) {

    }

    override fun isClickable(): Boolean {
        return false
    }

    override fun setClickable(clickable: Boolean) {

    }

    override fun isToClearTask(): Boolean {
        return false
    }

    override fun setClearTask(clearTask: Boolean) {

    }


    override fun getFirstInstallIconUri(): String? {
        return null
    }

    override fun getFirstInstallLocalIconPath(): String? {
        return null
    }


    override fun isBrowser(): Boolean {
        return false
    }

    override fun setBrowser(browser: Boolean) {

    }


    override fun getLabel(): String? {
        return label
    }


    /**
     * Returns the cached icon while mounted and otherwise loads it when the APK exists. A first
     * load leaves mMounted as it was, so unless loadLabel has marked the app mounted, the next
     * call takes the reload branch once and then sets it.
     */
    override fun getIcon(): Drawable? {

            if (null == mIcon) {
                if (mApkFile.exists()) {
                    mIcon = appInfo.loadIcon(mContext.packageManager)
                    return mIcon
                } else {
                    mMounted = false
                }
            } else if (!mMounted) {
                // If the app wasn't mounted but is now mounted, reload
                // its icon.
                if (mApkFile.exists()) {
                    mMounted = true
                    mIcon = appInfo.loadIcon(mContext.packageManager)
                    return mIcon
                }
            } else {
                return mIcon
            }

            // APK not reachable: hand out the generic application icon without caching it
            return mContext.resources.getDrawable(android.R.drawable.sym_def_app_icon)
        }

    /**
     * PackageManager returns null here when the package has no launcher activity.
     */
    override fun getLaunchIntent(): Intent? {
        return mContext.packageManager.getLaunchIntentForPackage(appInfo.packageName)
    }

    override fun isBrowserShortcut(): Boolean {
        return false
    }

    override fun getApplicationPackageName(): String = appInfo.packageName

    override fun getPosition(): Int {
        return position
    }

    override fun setPosition(position: Int) {
        this.position = position
    }


    override fun getAppInfo(): ApplicationInfo {
        return appInfo
    }


    override fun isSelected(): Boolean {
        return isSelected
    }

    override fun setSelected(selected: Boolean) {
        isSelected = selected
    }

    override fun hasUpdate(): Boolean {
        return mUpdate
    }

    override fun setUpdate(update: Boolean) {
        mUpdate = update
    }

    override fun hasInstallFirst(): Boolean {
        return mInstall
    }

    override fun setInstallFirst(install: Boolean) {
        mInstall = install
    }


    override fun getType(): Int {
        return type
    }


    override fun hasManyLaunchers(): Boolean {
        return false
    }

    override fun setHasManyLaunchers(hasManyLaunchers: Boolean) {

    }

    override fun isChildApp(): Boolean {
        return false
    }

    override fun buildLaunchIntent(info: ResolveInfo?) {

    }

    override fun isVisible(): Boolean {
        return isVisible
    }

    override fun setVisible(visible: Boolean) {
        this.isVisible = visible
    }

}
