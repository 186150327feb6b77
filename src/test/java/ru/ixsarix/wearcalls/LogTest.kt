/*
 * Checks the app's logger as it works at startup and on request. A start archives a pending crash
 * log into a timestamped zip and rotates the log at most once a day. A Logger keeps a bounded tail
 * and a bounded number of archives. An ordered broadcast from another app gets the current log or
 * a numbered archive back as zip bytes, but only while web commands are enabled.
 */
package ru.ixsarix.wearcalls

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.lib.Logger
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LogTest {
    /**
     * The logger the application set up; the tests fail at once if there is none.
     */
    private val logger get() = AppApp.logger!!

    /**
     * Only single-digit archives of the app's log, sorted, so "wearcalls.0.zip" comes before
     * "wearcalls.1.zip".
     */
    private fun archives() = logger.logDir.list()!!.filter { it.matches(Regex("wearcalls\\.\\d\\.zip")) }.sorted()

    @Test
    fun startArchivesTheLastCrashAndRotatesOncePerDay() {
        // the first start rotated the log of no earlier day
        assertEquals(listOf("wearcalls.0.zip"), archives())
        // An uncaught exception on another thread ends up in the crash file, as the next line
        // shows.
        thread { throw IllegalStateException("boom") }.join()
        assertTrue(logger.crashFile.readText().contains("IllegalStateException [boom]"))

        // Waits up to 5 s until the first rotation is recorded, so the restart below finds a
        // rotation from today.
        runBlocking { withTimeout(5000) { AppApp.instance.settings.flow.first { it.lastLogRotate != 0L } } }
        // A second onCreate acts as a restart: the crash log moves into a zip named by 14 digits
        // and "_wearcalls.zip" under dataDir/crash, and no new archive appears.
        AppApp.instance.onCreate()
        val crash = File(Device.app.dataDir, "crash").listFiles()!!.single()
        assertTrue(crash.name.matches(Regex("\\d{14}_wearcalls\\.zip")))
        assertTrue(ZipFile(crash).use { zip -> zip.entries().toList().map { it.name } }.contains("wearcalls.crash.log"))
        assertFalse(logger.crashFile.exists())
        assertEquals(listOf("wearcalls.0.zip"), archives())

        // Backdating the last rotation by 86,400,000 ms (one day) makes the next start rotate
        // again, adding archive 1.
        runBlocking { AppApp.instance.settings.updateSettings { it.copy(lastLogRotate = System.currentTimeMillis() - 86_400_000) } }
        AppApp.instance.onCreate()
        assertEquals(listOf("wearcalls.0.zip", "wearcalls.1.zip"), archives())
    }

    @Test
    fun loggerKeepsAHundredLinesAndTenArchives() {
        val log = Logger(File(Device.app.cacheDir, "test"), "t")
        repeat(120) { log.log("line $it") }
        assertEquals(100, log.tail.size)
        assertTrue(log.tail.first().endsWith("line 20"))
        // Twelve rounds of logging and cleaning would make twelve archives, but only t.0.zip to
        // t.9.zip remain.
        repeat(12) { log.log("day $it"); log.clean() }
        assertEquals((0..9).map { "t.$it.zip" }.toSet(), log.logDir.list()!!.toSet())
        assertFalse(log.saveCrashFile())
    }

    /** An ordered broadcast from another app: the result code and extras that come back. */
    private fun askForLog(extras: Bundle?): Pair<Int, Bundle?> {
        // -100 stays only if the final receiver never runs.
        var result = -100 to null as Bundle?
        val intent = Intent(AppConst.WEAR_TRACKER_GET_LOG_ACTION).setPackage(Device.app.packageName)
        extras?.let { intent.putExtras(it) }
        // The broadcast starts with RESULT_FIRST_USER and no extras. An app receiver that does not
        // answer leaves these, and they come back unchanged.
        Device.app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // With false, getResultExtras gives null when no receiver set extras, which the
                // off case relies on.
                result = resultCode to getResultExtras(false)
            }
        }, null, Activity.RESULT_FIRST_USER, null, null)
        // Delivers the broadcast to the app's receiver and then to this one before returning.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun logBroadcastAnswersOnlyWithWebCommandsOn() {
        // Web commands are off, so the app leaves the starting code and extras as they were.
        assertEquals(Activity.RESULT_FIRST_USER to null, askForLog(null))
        runBlocking { AppApp.instance.settings.updateSettings { it.copy(isWebCommandsEnabled = true) } }
        val (code, extras) = askForLog(null)
        assertEquals(Activity.RESULT_OK, code)
        ZipInputStream(extras!!.getByteArray("zip")!!.inputStream()).use {
            assertEquals("wearcalls.log", it.nextEntry!!.name)
            assertTrue(it.readBytes().decodeToString().contains("*** action: WearTrackerGetLogAction"))
        }
        // "n" picks an archive by number: archive 0 comes back byte for byte, while 5 names none
        // here and the answer is canceled.
        val archive = askForLog(Bundle().apply { putString("n", "0") }).second!!.getByteArray("zip")
        assertArrayEquals(File(logger.logDir, "wearcalls.0.zip").readBytes(), archive)
        assertEquals(Activity.RESULT_CANCELED, askForLog(Bundle().apply { putString("n", "5") }).first)
    }
}
