package ru.ixsarix.wearcalls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.minutes
import ru.ixsarix.wearcalls.presentation.ComposeContext
import ru.ixsarix.wearcalls.presentation.theme.WearCallsTheme
import ru.ixsarix.wearcalls.services.WCCallManager

class MainActivity : ComponentActivity(), ComposeContext {

    private val logger = AppLogger("Main")

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        logger.i("create")
        if (intent.action != null) {
            logger.i("intent: ${intent.action} ${intent.type}")
        }

        logger.i("phone accounts:")
        WCCallManager.phoneAccounts.forEach { handle ->
            val acc = WCCallManager.telecomManager.getPhoneAccount(handle)
            logger.i("Account: ${acc.label}, ${handle.componentName}")
        }

        // Contacts and call log are loaded off the main thread so the UI appears at once. Contacts
        // load only when empty, and the call log only once updateAge exceeds five minutes.
        thread {
            if (ContactsManager.isEmpty()) {
                ContactsManager.getContacts("main")
            }
            if (CallLogManager.updateAge > 5.minutes) {
                CallLogManager.getCalls("main")
            }
        }

        setContent {
            WearCallsTheme {
                WearApp(this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        logger.i("new intent: ${intent.action} ${intent.type}")
    }

    /**
     * Returns the application context, not this activity, so holders of it do not keep the
     * activity alive.
     */
    override fun getAppContext(): Context = AppApp.instance.applicationContext
    override fun getActivityContext(): Context = this
    override fun getCcLogger(): AppLogger = logger
    /**
     * Resolves the color resource against this activity's theme.
     */
    override fun ccColor(id: Int): Color = Color(resources.getColor(id, theme))
}
