package ru.ixsarix.wearcalls

import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.telecom.Call
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.ixsarix.wearcalls.Device.tap
import stubs.TelecomStub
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
 * launch.call      a number that calls the watch after the start (screened, then handed to the app)
 * launch.callStates  states the call goes through after the taps: active, holding, disconnected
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

    /** The activities on screen, the top one last. */
    private val scenarios = mutableListOf<ActivityScenario<android.app.Activity>>()
    private val current get() = scenarios.last()
    private val telecom = TelecomStub(app)
    private var call: String? = null
    private val states = mapOf("ringing" to Call.STATE_RINGING, "active" to Call.STATE_ACTIVE,
        "holding" to Call.STATE_HOLDING, "disconnected" to Call.STATE_DISCONNECTED)

    @Test
    fun launch() {
        Device.installProviders()
        if (System.getProperty("launch.permissions") != "none") Device.grant()
        if (System.getProperty("launch.roles") != "none") {
            Device.holdRole(RoleManager.ROLE_DIALER)
            Device.holdRole(RoleManager.ROLE_CALL_SCREENING)
        }
        System.getProperty("launch.data")?.let { Device.load(File(it)) }
        Device.setUpPhone()
        val name = System.getProperty("launch.activity", "MainActivity")
        scenarios += if (name == "MainActivity") Device.startApp()
        else ActivityScenario.launch(Intent().setClassName(app, "${app.packageName}.$name"))
        show("start")
        System.getProperty("launch.call")?.let { number ->
            val (id, response) = telecom.incomingCall(number, Device.watchAccount)
            println("incoming call $number: screening ${response?.let { "disallow=${it.disallowCall} silence=${it.silenceCall}" }}" +
                    (if (id == null) ", rejected" else ""))
            call = id
            startRequestedActivities()
            show("call")
        }
        System.getProperty("launch.taps", "").split(',').filter { it.isNotBlank() }.forEach {
            tapOnDevice(it.trim())
            show(it.trim())
        }
        System.getProperty("launch.callStates", "").split(',').filter { it.isNotBlank() }.forEach {
            telecom.setState(call ?: return@forEach, states.getValue(it.trim()))
            startRequestedActivities()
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

    /**
     * What the system does meanwhile: it places the calls the app asked for, starts the app's own
     * activities that the app started and destroys those that finished.
     */
    private fun startRequestedActivities() {
        rule.waitForIdle()
        telecom.deliverPlacedCalls().lastOrNull()?.let { call = it }
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.resolveActivity(app.packageManager)?.packageName == app.packageName) {
                println("start activity: ${next.component?.className}")
                scenarios += ActivityScenario.launch(next)
                rule.waitForIdle()
            } else {
                println("not handled on this device: $next")
            }
        }
        scenarios.filter { s -> var done = false; s.onActivity { done = it.isFinishing }; done }.forEach {
            println("finished: ${it.state}")
            it.close()
            scenarios -= it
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
        print(rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().last(), "")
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
