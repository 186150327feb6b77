/*
 * Checks AppConfig in one pass: the defaults, putValue and putValues taking known keys and
 * skipping unknown ones, saving to an XML file, and loading that file back over changed values.
 */
package ru.ixsarix.wearcalls

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun defaultsParsingAndTheXmlMap() {
        val config = AppConfig()
        assertEquals(listOf(true, false, false, ""), listOf(config.isFirstLaunch, config.isPolicyConfirmed, config.enableWhiteList, config.whiteList))
        // putValue returns true for a known key and false for an unknown one.
        assertTrue(config.putValue("enable_white_list", "true"))
        assertFalse(config.putValue("no_such_key", "1"))
        config.putValues(mapOf("white_list" to "79991111111", "enable_auto_answer" to "yes", "first_launch" to "false", "no_such_key" to "1"))
        // The text "yes" leaves enable_auto_answer false.
        assertEquals(listOf(true, "79991111111", false, false), listOf(config.enableWhiteList, config.whiteList, config.autoAnswerCalls, config.isFirstLaunch))

        val file = File(Device.app.cacheDir, "settings.xml")
        config.save(file)
        assertTrue(file.readText().contains("<Boolean name=\"enable_white_list\">true</Boolean>"))
        config.putValues(mapOf("enable_white_list" to "false", "white_list" to "1", "auto_answer_list" to "2"))
        assertEquals(5, config.load(file))
        // After load, the saved enable_white_list and white_list win over the values set in
        // between, while auto_answer_list keeps the "2" set after saving.
        assertEquals(mapOf("is_watch" to "false", "first_launch" to "false", "policy_confirmed" to "false", "enable_white_list" to "true",
            "white_list" to "79991111111", "enable_auto_answer" to "false", "auto_answer_list" to "2"), config.getValues())
    }
}
