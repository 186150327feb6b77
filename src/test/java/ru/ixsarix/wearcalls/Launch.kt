package ru.ixsarix.wearcalls

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.app.role.RoleManager
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.TelecomManager
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import ru.ixsarix.wearcalls.Device.tap
import stubs.TelecomStub
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream

/**
 * Starts the app on Robolectric as a watch would and does the device's part, for trying it by
 * hand (see README, "Start"). Not a test: the plain test run leaves it out.
 *
 *   mvn -B test -Dtest=Launch -Dlaunch.activity=MainActivity -Dlaunch.taps="Dialer,1,2" -Dlaunch.seconds=5
 *
 * launch.activity  the activity to start, relative to the app's package (default MainActivity,
 *                  started through the manifest's launcher entry)
 * launch.taps      texts or content descriptions to tap, in order, comma separated; a button that
 *                  only a posted notification shows (Answer, Decline, Hang up) is tapped there;
 *                  call:NUMBER rings the watch from NUMBER at that point
 * launch.seconds   how long to keep the main looper running at the end (default 0)
 * launch.data      a file of contacts and calls for the device's providers (format in the README)
 * launch.permissions  "none" grants no permission; by default the user granted all that AppConst asks
 * launch.roles     "none" keeps the dialer and call-screening roles from the app; by default it holds them
 * launch.call      a number that calls the watch after the start (screened, then handed to the app)
 * launch.callStates  states the last call goes through after the taps: active, holding, disconnected
 *
 * After the start and after each tap it prints the toasts, the posted notifications, the app's
 * commands to telecom, the texts and content descriptions on screen (a toggle with its state), and
 * saves a screenshot under target/launch/. Calls that the app places, and intents that no app of
 * the watch handles, are printed as they come.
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
    private val services = mutableMapOf<String, Service>()
    private var startId = 0
    private var toastsShown = 0
    private var commandsShown = 0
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
        System.getProperty("launch.call")?.let { ring(it); show("call:$it") }
        System.getProperty("launch.taps", "").split(',').filter { it.isNotBlank() }.forEach {
            val tap = it.trim()
            if (tap.startsWith("call:")) ring(tap.removePrefix("call:")) else tapOnDevice(tap)
            show(tap)
        }
        System.getProperty("launch.callStates", "").split(',').filter { it.isNotBlank() }.forEach {
            telecom.setState(call ?: return@forEach, states.getValue(it.trim()))
            show(it.trim())
        }
        val seconds = System.getProperty("launch.seconds", "0").toLong()
        if (seconds > 0) {
            hold(seconds)
            show("end")
        }
    }

    /** A call from the number to the watch: screened, then, unless rejected, handed to the app ringing. */
    private fun ring(number: String) {
        val (id, response) = telecom.incomingCall(number, Device.watchAccount)
        println("incoming call $number: screening ${response?.let { "disallow=${it.disallowCall} silence=${it.silenceCall}" }}" +
                (if (id == null) ", rejected" else ""))
        call = id ?: call
    }

    /** A finger on the screen, or, for a button that only a posted notification shows, on that notification. */
    private fun tapOnDevice(label: String) {
        println("tap: $label")
        val button = if (rule.onAllNodes(hasText(label) or hasContentDescription(label)).fetchSemanticsNodes().isEmpty())
            notifications().firstNotNullOfOrNull { it.second.entries.firstOrNull { (name, _) -> name.equals(label, true) }?.value } else null
        if (button != null) button.send() else rule.tap(label)
    }

    /** The app's posted notifications: a line each (person or title, text) and their buttons by name. */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { n ->
        val extras = n.extras
        @Suppress("DEPRECATION")
        val person = extras.getParcelable<Person>(Notification.EXTRA_CALL_PERSON)?.name ?: extras.getCharSequence(Notification.EXTRA_TITLE)
        @Suppress("DEPRECATION")
        val call = listOf(Notification.EXTRA_ANSWER_INTENT to "Answer", Notification.EXTRA_DECLINE_INTENT to "Decline",
            Notification.EXTRA_HANG_UP_INTENT to "Hang up").mapNotNull { (key, name) -> extras.getParcelable<PendingIntent>(key)?.let { name to it } }
        // A call-style notification shows its call buttons as actions too.
        val buttons = (call + n.actions.orEmpty().map { it.title.toString() to it.actionIntent }
            .filter { (title, _) -> call.none { it.first.equals(title, true) } }).toMap()
        "notification: \"$person\" \"${extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}\" buttons: ${buttons.keys.joinToString()}" to buttons
    }

    /** The services that the app started, started as the system would: the running instance gets the command. */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            println("start service: $name ${intent.action}")
            val service = telecom.inCallService?.takeIf { it.javaClass.name == name } ?: services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /**
     * What the system does meanwhile: it places the calls the app asked for, starts the app's own
     * activities that the app started and destroys those that finished.
     */
    private fun startRequestedActivities() {
        rule.waitForIdle()
        startServices()
        val answered = mutableListOf<Intent>()
        current.onActivity { answered += Device.answerRequests(it) }
        for (placed in telecom.deliverPlacedCalls()) {
            val account = placed.accountHandle?.let { app.getSystemService(TelecomManager::class.java).getPhoneAccount(it)?.label }
            println("placed call: ${placed.handle.schemeSpecificPart} via ${account ?: "no account"}")
            call = placed.id
        }
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.resolveActivity(app.packageManager)?.packageName == app.packageName) {
                println("start activity: ${next.component?.className}")
                scenarios += ActivityScenario.launch(next)
                rule.waitForIdle()
            } else if (answered.none { it.filterEquals(next) }) {
                println("not handled on this device: ${describe(next)}")
                @Suppress("DEPRECATION")
                next.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { println("  inside the chooser: ${describe(it)}") }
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

    /** An intent as a receiving app sees it; a content: stream is opened as that app would open it. */
    @Suppress("DEPRECATION")
    private fun describe(intent: Intent): String {
        val extras = intent.extras?.let { b -> b.keySet().filter { it != Intent.EXTRA_INTENT }.joinToString { "$it=${b.get(it).let { v -> if (v is Array<*>) v.contentToString() else v }}" } }
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT }
        val stream = uri?.let { app.contentResolver.openInputStream(it)!!.use { input -> input.readBytes() } }
        val entries = stream?.takeIf { it.size > 1 && it[0] == 'P'.code.toByte() && it[1] == 'K'.code.toByte() }?.let {
            ZipInputStream(it.inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        }
        return "${intent.action} type=${intent.type} extras: {$extras}" +
                (stream?.let { "\n  $uri: ${it.size} bytes" + (entries?.let { e -> ", zip entries: ${e.joinToString()}" } ?: "") } ?: "")
    }

    /**
     * Does the system's part (startRequestedActivities) until the screen stops changing (work that
     * the app does off the main thread, such as storing a setting, shows when it is done), then
     * prints the toasts shown since the step before, the notifications now posted, the app's
     * commands to telecom, and the screen.
     */
    private fun show(title: String) {
        var screen = ""
        var same = 0
        for (i in 1..50) {
            startRequestedActivities()
            val now = StringBuilder().also { dump(rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().last(), "", it) }.toString()
            if (now == screen && ++same == 3) break
            if (now != screen) same = 0
            screen = now
            Thread.sleep(100)
        }
        val toasts = shadowOf(app).shownToasts
        toasts.drop(toastsShown).forEach { println("toast: \"${ReflectionHelpers.getField<String>(Shadow.extract(it), "text")}\"") }
        toastsShown = toasts.size
        telecom.commands.drop(commandsShown).forEach { println("telecom: $it") }
        commandsShown = telecom.commands.size
        notifications().forEach { println(it.first) }
        println("=== screen after: $title")
        print(screen)
        val file = File(shots, String.format("%02d-%s.png", step++, title.replace(Regex("[^A-Za-z0-9]+"), "_")))
        val bitmap = rule.onAllNodes(isRoot()).onLast().captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }

    /** The texts and descriptions of the node and those below it; a toggle's texts on one line with its state. */
    private fun dump(node: SemanticsNode, indent: String, out: StringBuilder) {
        val toggle = node.config.getOrNull(SemanticsProperties.ToggleableState)
        if (toggle != null) {
            out.append(indent + texts(node).joinToString(" ") { "\"$it\"" } + " (${if (toggle == ToggleableState.On) "on" else "off"})\n")
            return
        }
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val descriptions = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        var inner = indent
        if (!texts.isNullOrEmpty() || !descriptions.isNullOrEmpty()) {
            out.append(indent + listOfNotNull(texts?.let { "\"$it\"" }, descriptions?.let { "[$it]" }).joinToString(" ") + "\n")
            inner = "$indent  "
        }
        node.children.forEach { dump(it, inner, out) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
