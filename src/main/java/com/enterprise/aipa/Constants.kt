/*
 * Checks whether the com.android.chrome package is installed, treating a package-manager lookup
 * miss as not installed.
 */
package com.enterprise.aipa

import android.content.Context
import android.content.pm.PackageManager

object Constants {
    fun isChromeInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.android.chrome", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
