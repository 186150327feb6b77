/*
 * With the build's manufacturer set to samsung, the battery-saver explanation must be the general
 * text followed on a new line by the Samsung-specific text.
 */
package ru.ixsarix.wearcalls

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import ru.ixsarix.lib.Platform

@RunWith(RobolectricTestRunner::class)
class PlatformSamsungTest {
    @Test
    fun batterySaverExplainOnASamsungDevice() {
        ShadowBuild.setManufacturer("samsung")
        val expected = listOf(R.string.battery_saver_explain, R.string.battery_saver_samsung).joinToString("\n") { Device.app.getString(it) }
        assertEquals(expected, Platform.getBatterySaverExplain(Device.app))
    }
}
