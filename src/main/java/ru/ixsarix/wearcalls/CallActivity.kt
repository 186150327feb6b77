/*
 * Shows a call screen that appears over the lock screen and turns the display on. It also asks the
 * system to dismiss the keyguard. Once the window flags are set, onCreate hosts CallScreen inside
 * the app theme. It passes the activity itself as the ComposeContext, so the screen gets contexts,
 * a logger and resource colours through it. The preview passes null instead.
 */
package ru.ixsarix.wearcalls

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.Composable
import androidx.wear.compose.ui.tooling.preview.WearPreviewSmallRound
import ru.ixsarix.wearcalls.presentation.CallScreen
import ru.ixsarix.wearcalls.presentation.ComposeContext
import ru.ixsarix.wearcalls.presentation.theme.WearCallsTheme

class CallActivity : ComponentActivity(), ComposeContext {
    private val logger = AppLogger("Call.Activity")

    // lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.i("create")
        // Both window flags are set before any content is attached, so the first frame is already
        // allowed over the lock screen.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val km = getSystemService(KeyguardManager::class.java)
        // The outcome of the dismiss request is only logged; the call screen is shown whether it
        // succeeds, fails or is cancelled.
        km.requestDismissKeyguard(this, object: KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissError() {
                logger.i("keyguard: dismiss error")
            }

            override fun onDismissSucceeded() {
                logger.i("keyguard: dismiss succeeded")
            }

            override fun onDismissCancelled() {
                logger.i("keyguard: dismiss cancelled")
            }
        })
        setContent {
            WearCallsTheme {
                // Here this is the activity, since setContent's lambda has no receiver.
                CallScreen(this)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.i("destroy")
    }

    // ComposeContext

    override val appContext: Context
        get() = AppApp.instance.applicationContext

    /**
     * Unlike appContext, which comes from the application singleton, this is the activity, for
     * work that needs a window or theme.
     */
    override val activityContext: Context
        get() = this

    override val ccLogger: AppLogger
        get() = logger

    /**
     * The lint check is suppressed because the id arrives as a plain Int rather than an annotated
     * colour resource.
     */
    @SuppressLint("ResourceType")
    override fun ccColor(id: Int): Color {
        // The colour is resolved against this activity's theme, and the returned ARGB int is
        // wrapped as a Compose Color.
        return Color(resources.getColor(id, theme))
    }
}

@WearPreviewSmallRound
@Composable
fun CallPreview() {
    // With no activity in a preview, CallScreen gets null instead of a ComposeContext.
    CallScreen(null)
}
