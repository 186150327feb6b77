/*
 * Checks the battery-saver explanation on a plain device: the general text plus the generic hint.
 * Installing the MIUI power-keeper package then switches the hint to the MIUI one within the same
 * run.
 */
package ru.ixsarix.wearcalls

import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.lib.Platform

/** Platform keeps the device kind once it knows it: each kind of device runs in its own JVM. */
@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    /**
     * Joins the string resources with newlines, the form getBatterySaverExplain returns.
     */
    private fun explain(vararg ids: Int) = ids.joinToString("\n") { Device.app.getString(it) }

    @Test
    fun batterySaverExplainOnAGenericDeviceThenWithMiui() {
        assertEquals(explain(R.string.battery_saver_explain, R.string.battery_saver_generic), Platform.getBatterySaverExplain(Device.app))
        shadowOf(Device.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.miui.powerkeeper" })
        assertEquals(explain(R.string.battery_saver_explain, R.string.battery_saver_miui), Platform.getBatterySaverExplain(Device.app))
    }
}
