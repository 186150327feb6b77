package ru.ixsarix.wearcalls

import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import ru.ixsarix.wearcalls.Device.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app on Robolectric as a watch would and does the device's part, for trying it by
 * hand (see README, "Start"). Not a test: the plain test run leaves it out.
 *
 *   mvn -B test -Dtest=Launch -Dlaunch.activity=MainActivity -Dlaunch.taps="Dialer,1,2" -Dlaunch.seconds=5
 *
 * launch.activity  the activity to start, relative to the app's package (default MainActivity,
 *                  started through the manifest's launcher entry)
 * launch.taps      texts or content descriptions to tap, in order, comma separated
 * launch.seconds   how long to keep the main looper running at the end (default 0)
 * launch.data      a file of contacts and calls for the device's providers (format in the README)
 * launch.permissions  "none" grants no permission; by default the user granted all that AppConst asks
 * launch.roles     "none" keeps the dialer and call-screening roles from the app; by default it holds them
 *
 * After the start and after each tap it prints the texts and content descriptions on screen and
 * saves a screenshot under target/launch/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val shots = File("target/launch").apply { deleteRecursively(); mkdirs() }
    private var step = 0

    private lateinit var current: ActivityScenario<android.app.Activity>

    @Test
    fun launch() {
        Device.installProviders()
        if (System.getProperty("launch.permissions") != "none") Device.grant()
        if (System.getProperty("launch.roles") != "none") {
            Device.holdRole(RoleManager.ROLE_DIALER)
            Device.holdRole(RoleManager.ROLE_CALL_SCREENING)
        }
        System.getProperty("launch.data")?.let { Device.load(File(it)) }
        val name = System.getProperty("launch.activity", "MainActivity")
        current = if (name == "MainActivity") Device.startApp()
        else ActivityScenario.launch(Intent().setClassName(app, "${app.packageName}.$name"))
        show("start")
        System.getProperty("launch.taps", "").split(',').filter { it.isNotBlank() }.forEach {
            tapOnDevice(it.trim())
            show(it.trim())
        }
        val seconds = System.getProperty("launch.seconds", "0").toLong()
        if (seconds > 0) {
            hold(seconds)
            show("end")
        }
    }

    private fun tapOnDevice(label: String) {
        println("tap: $label")
        rule.tap(label)
        current.onActivity { Device.answerRequests(it) }
        startRequestedActivities()
    }

    /** What the system does with the app's own activity starts: it starts them. */
    private fun startRequestedActivities() {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return
            if (next.resolveActivity(app.packageManager)?.packageName == app.packageName) {
                println("start activity: ${next.component?.className}")
                current = ActivityScenario.launch(next)
                rule.waitForIdle()
            } else {
                println("not handled on this device: $next")
            }
        }
    }

    /** Keeps the main looper (and the compose clock) running in step with the wall clock. */
    private fun hold(seconds: Long) {
        println("hold: $seconds s")
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            startRequestedActivities()
            Thread.sleep(100)
        }
    }

    private fun show(title: String) {
        rule.waitForIdle()
        println("=== screen after: $title")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, "") }
        val file = File(shots, String.format("%02d-%s.png", step++, title.replace(Regex("[^A-Za-z0-9]+"), "_")))
        val bitmap = rule.onAllNodes(isRoot()).onLast().captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }

    private fun print(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val descriptions = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        var inner = indent
        if (!texts.isNullOrEmpty() || !descriptions.isNullOrEmpty()) {
            println(indent + listOfNotNull(texts?.let { "\"$it\"" }, descriptions?.let { "[$it]" }).joinToString(" "))
            inner = "$indent  "
        }
        node.children.forEach { print(it, inner) }
    }
}
