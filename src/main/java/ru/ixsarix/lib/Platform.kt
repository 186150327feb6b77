/*
 * Static helpers that read Android device state: build fields, theme, airplane mode, the dialer,
 * call screening and SMS roles, overlay permission, vendor detection and the device's Wi-Fi
 * address. Vendor detection by isSamsung and isMiui drives two things: the battery saver text and
 * the settings screen that runBatterySaverSettings opens. That screen is a vendor activity first,
 * with the generic battery saver settings as the fallback. Every message goes through log, wrn or
 * err, which use the optional logger or else android.util.Log, tagged with logTag. The only cached
 * values are samsungCache and the lazy manufacturer.
 */
package ru.ixsarix.lib

import android.app.AlarmManager
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import android.util.Log

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

class Platform {
    companion object {
        /**
         * Tag passed with every message from log, wrn and err; a new value applies from the next
         * message on.
         */
        var logTag: String = "Platform"
        /**
         * While null, messages go straight to android.util.Log.
         */
        var logger: Logger? = null

        /**
         * The Elvis branch runs Log.i when logger is null; wrn and err follow the same pattern at
         * warning and error level.
         */
        private fun log(msg: String) { logger?.let { it.i(logTag, msg) } ?: Log.i(logTag, msg) }
        private fun wrn(msg: String) { logger?.let { it.w(logTag, msg) } ?: Log.w(logTag, msg) }
        private fun err(msg: String) { logger?.let { it.e(logTag, msg) } ?: Log.e(logTag, msg) }

        /**
         * The getter builds a fresh map on each access; "api" is SDK_INT as text, for example
         * "33".
         */
        val systemInfo: Map<String, String> get() = mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "device" to Build.DEVICE,
            "model" to Build.MODEL,
            "os" to Build.VERSION.RELEASE,
            "api" to Build.VERSION.SDK_INT.toString(),
        )

        fun isDebug() = false
        /**
         * One matching prefix on either FINGERPRINT or DEVICE is enough to return true.
         */
        fun isEmulator() = (Build.FINGERPRINT.startsWith("google/sdk_gphone")
                || Build.FINGERPRINT.startsWith("google/sdk_gwear")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.DEVICE.startsWith("generic") || Build.DEVICE.startsWith("emulator"))

        fun isDarkThemeOn(context: Context): Boolean {
            // The infix "and" binds tighter than "==", so only the night bits of uiMode are
            // compared and other mode bits cannot affect the result.
            return context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }

        fun isAirplaneMode(context: Context): Boolean {
            // An absent setting reads as 0, and only exactly 1 counts as on.
            return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        }

        fun setAirplaneMode(context: Context, value: Int): Boolean {
            // The value is written unchanged, so anything other than 1 later reads back as off in
            // isAirplaneMode.
            return Settings.Global.putInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, value)
        }

        /**
         * Computed once with the default locale, then compared against the lowercase literals in
         * isXiaomi and isSamsung.
         */
        val manufacturer by lazy { Build.MANUFACTURER.lowercase(Locale.getDefault()) }

        fun isDefaultDialer(context: Context): Boolean {
            // RoleManager is a system service from API 29 on; this only asks whether the app
            // already holds the dialer role.
            val roleManager = context.getSystemService(RoleManager::class.java)
            return roleManager.isRoleHeld(RoleManager.ROLE_DIALER)
        }

        fun isDefaultCallerId(context: Context): Boolean {
            val roleManager = context.getSystemService(RoleManager::class.java)
            return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        }

        /**
         * The role is checked only when the device offers it; otherwise the package comparison
         * decides.
         */
        fun isSmsRoleHeld(context: Context): Boolean {
            val roleManager = context.getSystemService(RoleManager::class.java)
            if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                log("sms role unavailable -> check package")
                return areWeDefaultSmsPackage(context)
            } else {
                val res = roleManager.isRoleHeld(RoleManager.ROLE_SMS)
                log("has sms role held: $res")
                return res
            }
        }

        private fun areWeDefaultSmsPackage(context: Context): Boolean {
            val ourSmsPkg = context.packageName
            // getDefaultSmsPackage may return null when no default is set, and the comparison is
            // then false.
            val defSmsPkg = Telephony.Sms.getDefaultSmsPackage(context)
            val res = ourSmsPkg == defSmsPkg
            log("areWeDefaultSmsPackage($ourSmsPkg): $res [$defSmsPkg]")
            return res
        }

        fun runDefaultAppsSettings(context: Context) {
            val intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
            // NEW_TASK lets this start from a non-activity context such as an application or
            // service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Only builds the request intent; the caller must launch it and handle the user's answer.
         */
        fun getIntentForDefaultDialer(context: Context): Intent {
            log("create request role dialer intent")
            val roleManager = context.getSystemService(RoleManager::class.java)
            return roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
        }

        fun getIntentForDefaultCallerId(context: Context): Intent {
            val roleManager = context.getSystemService(RoleManager::class.java)
            return roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
        }

        fun isDrawOverlayEnabled(context: Context): Boolean {
            val res = Settings.canDrawOverlays(context)
            log("isDrawOverlayEnabled: $res")
            return res
        }

        /**
         * The result depends only on whether the package "com.gs.service" is installed;
         * NameNotFoundException means false.
         */
        fun isGrandStream(context: Context): Boolean {
            try {
                context.packageManager.getPackageInfo("com.gs.service", 0)
            } catch (_: PackageManager.NameNotFoundException) {
                return false
            }
            return true
        }

        /**
         * Substring match on either MANUFACTURER or BRAND, both lowercased first.
         */
        fun isHuawei() = Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("huawei")
                || Build.BRAND.lowercase(Locale.getDefault()).contains("huawei")
        /**
         * True if the powerkeeper package is installed, or if manufacturer is exactly "xiaomi".
         */
        fun isMiui(context: Context) =
            (try { context.packageManager.getPackageInfo("com.miui.powerkeeper", 0); true } catch (_: PackageManager.NameNotFoundException) { false })
                || (manufacturer.isXiaomi())

        /**
         * Returns true only once startActivity succeeds. A missing activity is logged as a warning
         * and any other exception as an error, and both return false so the caller can fall back.
         */
        private fun runMiuiPowerKeeper(context: Context, pkgName: String, pkgLabel: String): Boolean {
            log("Try launch MIUI Power Keeper ...")
            try {
                val name = ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                )
                val intent = Intent()
                intent.component = name
                intent.putExtra("package_name", pkgName)
                intent.putExtra("package_label", pkgLabel)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                log("  -> ok")
                return true
            } catch (ex: ActivityNotFoundException) {
                wrn("  x: activity not found")
            } catch (ex: Exception) {
                err("  X: ${ex.message}")
            }
            return false
        }

        /**
         * Exact equality, so it only matches strings already lowercased, such as manufacturer.
         */
        fun String.isXiaomi() = this == "xiaomi"
        fun String.isSamsung() = this == "samsung"

        /**
         * The first call fixes the answer for the life of the process, and later calls ignore
         * their context. A NameNotFoundException falls back to the manufacturer check.
         */
        fun isSamsung(context: Context): Boolean {
            if (samsungCache == null) {
                samsungCache = try {
                    context.packageManager.getPackageInfo("com.samsung.android.lool", 0); true
                } catch (ex: PackageManager.NameNotFoundException) { manufacturer.isSamsung() }
            }
            return samsungCache!!
        }
        /**
         * Null means isSamsung has not run yet.
         */
        private var samsungCache: Boolean? = null


        fun runApplicationSettings(context: Context, packageName: String) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // Builds a URI of the form package:<packageName> so the details page opens for that
            // app.
            intent.data = Uri.fromParts("package", packageName, null)
            context.startActivity(intent)
        }

        /**
         * Same launch and fallback contract as runMiuiPowerKeeper, aimed at the Samsung battery
         * activity.
         */
        private fun runSamsungBatteryActivity(context: Context, pkgName: String, pkgLabel: String): Boolean {
            log("Try launch Samsung battery activity ...")
            try {
                val name = ComponentName(
                   "com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"
                )
                val intent = Intent()
                intent.component = name
                intent.putExtra("package_name", pkgName)
                intent.putExtra("package_label", pkgLabel)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                log("  -> ok")
                return true
            } catch (ex: ActivityNotFoundException) {
                wrn("  x: activity not found")
            } catch (ex: Exception) {
                err("  X: ${ex.message}")
            }
            return false
        }

        fun getBatterySaverExplain(context: Context): String =
            context.getString(R.string.battery_saver_explain) + '\n' +
            context.getString(when {
                isMiui(context) -> R.string.battery_saver_miui
                isSamsung(context) -> R.string.battery_saver_samsung
                else -> R.string.battery_saver_generic
            })

        fun runBatterySaverSettings(context: Context, pkgName: String, pkgLabel: String) {
            log("Try to run power saver settings ...")
            if (isSamsung(context)) {
                log("  -> is Samsung")
                // The "||" short-circuits, so the generic screen opens only when the vendor
                // activity returns false; the result is discarded.
                runSamsungBatteryActivity(context, pkgName, pkgLabel) || runGenericBatterySaver(context)
            } else if (isMiui(context)) {
                log("  -> is MIUI")
                runMiuiPowerKeeper(context, pkgName, pkgLabel) || runGenericBatterySaver(context)
            } else {
                log("  -> is generic")
                runGenericBatterySaver(context)
            }
        }

        /**
         * Catches every exception, including ActivityNotFoundException, and returns false on any
         * of them.
         */
        private fun runGenericBatterySaver(context: Context): Boolean {
            log("Try launch generic battery saver ...")
            try {
                val intent = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                log("  -> ok")
                return true
            } catch (ex: Exception) {
                err("  X: ${ex.message}")
            }
            return false
        }

        /**
         * Below Android S this returns true without asking AlarmManager. From S on a missing
         * AlarmManager counts as false.
         */
        fun canScheduleExactAlarm(context: Context) =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() ?: false

        /**
         * Walks all interfaces and skips any whose name lacks "wlan". It returns the first IPv4
         * address that is not loopback, or null when none is found or an exception occurs. A null
         * enumeration also ends there, because the resulting exception is caught.
         */
        fun getIpAddress(): String? {
            log("get IP address")
            try {
                val enm = NetworkInterface.getNetworkInterfaces()
                while (enm.hasMoreElements()) {
                    val netIf = enm.nextElement()
                    // Logs every interface, including the ones skipped below.
                    log("  if: ${netIf.name} ${netIf.displayName} ${netIf.inetAddresses}")
                    if (!netIf.name.contains("wlan")) continue
                    val inetAddresses = netIf.inetAddresses
                    while (inetAddresses.hasMoreElements()) {
                        val inetAddress = inetAddresses.nextElement()
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                            return inetAddress.hostAddress.also { log("  -> $it") }
                        }
                    }
                }
            } catch (ex: Exception) {
                err("x: ${ex.message}")
            }
            return null

        }
    }
}
