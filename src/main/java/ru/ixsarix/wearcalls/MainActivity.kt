/*
 * Hosts the watch's calling UI. On creation the activity logs the phone accounts and fills the
 * contact and call-log caches on a background thread. It then sets a Compose tree whose
 * swipe-dismissable navigation graph links the main menu, dialer, contacts, call log, a per-number
 * action screen, account picking, a pre-call screen and a timed alert. Phone numbers and contact
 * ids travel as route arguments, while contacts, calls, accounts and the selected account are read
 * from ContactsManager, CallLogManager and WCCallManager. A call is placed through
 * WCCallManager.call, after which CallActivity is started.
 */
package ru.ixsarix.wearcalls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.wear.compose.material.ExperimentalWearMaterialApi
import androidx.wear.compose.material.dialog.Confirmation
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.Text
import androidx.wear.compose.navigation.SwipeDismissableNavHost
import androidx.wear.compose.navigation.composable
import androidx.wear.compose.navigation.rememberSwipeDismissableNavController
import androidx.wear.tooling.preview.devices.WearDevices
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.minutes
import ru.ixsarix.wearcalls.presentation.AccountPickerScreen
import ru.ixsarix.wearcalls.presentation.CallLogScreen
import ru.ixsarix.wearcalls.presentation.ComposeConfig
import ru.ixsarix.wearcalls.presentation.ComposeContext
import ru.ixsarix.wearcalls.presentation.ContactDetailsScreen
import ru.ixsarix.wearcalls.presentation.ContactsScreen
import ru.ixsarix.wearcalls.presentation.DialerScreen
import ru.ixsarix.wearcalls.presentation.MainScreen
import ru.ixsarix.wearcalls.presentation.PhoneActionScreen
import ru.ixsarix.wearcalls.presentation.PreCallScreen
import ru.ixsarix.wearcalls.presentation.theme.WearCallsTheme
import ru.ixsarix.wearcalls.services.WCCallManager
import ru.ixsarix.wearcalls.settings.SettingsActivity
import ru.ixsarix.wearcalls.settings.SettingsViewModel
import ru.ixsarix.wearcalls.settings.SettingsViewModelFactory

/**
 * Also serves as the ComposeContext handed to WearApp, so screens reach the logger, both contexts
 * and theme colours through this activity.
 */
class MainActivity : ComponentActivity(), ComposeContext {

    private val logger = AppLogger("Main")

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, which the splash screen library expects.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        logger.i("create")
        if (intent.action != null) {
            logger.i("intent: ${intent.action} ${intent.type}")
        }

        logger.i("phone accounts:")
        // Each handle is resolved to its PhoneAccount only to log its label and component name.
        WCCallManager.phoneAccounts.forEach { handle ->
            val acc = WCCallManager.telecomManager.getPhoneAccount(handle)
            logger.i("Account: ${acc.label}, ${handle.componentName}")
        }

        // Contacts are loaded only when the cache is empty, and calls only when the last call-log
        // update is older than five minutes. The thread is not joined, so onCreate goes on to
        // setContent without waiting for these queries.
        thread {
            if (ContactsManager.isEmpty()) {
                ContactsManager.getContacts("main")
            }
            if (CallLogManager.getUpdateAge() > 5.minutes) {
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
     * appContext is the application-wide context from the AppApp singleton, and activityContext is
     * this activity.
     */
    override val appContext: Context get() = AppApp.instance.applicationContext
    override val activityContext: Context get() = this
    override val ccLogger: AppLogger get() = logger
    /**
     * Resolves the colour resource against the activity theme and wraps the ARGB int in a Compose
     * Color.
     */
    override fun ccColor(id: Int): Color = Color(resources.getColor(id, theme))
}

@OptIn(ExperimentalWearMaterialApi::class)
@Composable
fun WearApp(context: ComposeContext?) {
    // context is null in the preview, which is why every logger call below goes through a safe
    // call.
    ComposeConfig.Init(context)
    val navController = rememberSwipeDismissableNavController()
    // Remembered per context, so recompositions pass the same listener instance to the
    // registration below.
    val destinationListener = remember(context) {
        NavController.OnDestinationChangedListener { _, dst, _ ->
            context?.ccLogger?.i("nav to: ${dst.route}")
        }
    }
    navController.addOnDestinationChangedListener(destinationListener)
    val localContext = LocalContext.current
    // Requested outside the NavHost, so one settings view model backed by AppApp.instance.settings
    // serves both list actions on the phoneAction screen.
    val settingsViewModel: SettingsViewModel =
        viewModel(factory = SettingsViewModelFactory(AppApp.instance.settings))
    SwipeDismissableNavHost(
        navController = navController,
        startDestination = "main"
    ) {
        // Start destination. Settings opens a separate SettingsActivity instead of a route in this
        // graph.
        composable(route = "main") {
            MainScreen(
                context = context,
                onAction = { action ->
                    context?.ccLogger?.i("Action: $action")
                    when (action) {
                        ComposeContext.Action.Dialer -> navController.navigate(route = "dialer")
                        ComposeContext.Action.Contacts -> navController.navigate(route = "contacts")
                        ComposeContext.Action.CallLog -> navController.navigate(route = "callLog")
                        ComposeContext.Action.Settings -> {
                            localContext.startActivity(Intent(localContext, SettingsActivity::class.java))
                        }
                    }
                }
            )
        }

        composable(route = "dialer") {
            DialerScreen(
                context = context,
                onCall = { phoneNumber ->
                    if (phoneNumber.isEmpty()) {
                        // An empty number shows the alert route, with the message carried in the
                        // path.
                        navController.navigate(route = "alert/No number")
                    } else {
                        // popUpTo("main") without inclusive drops the dialer. For example, main →
                        // dialer followed by dialing 123 leaves main → preCall/123, so going back
                        // from the pre-call screen lands on main.
                        navController.navigate(route = "preCall/$phoneNumber") {
                            popUpTo("main") { inclusive = false }
                        }
                    }
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(route = "contacts") {
            ContactsScreen(
                context = context,
                contacts = ContactsManager.getContacts(),
                onContactClick = { contact ->
                    if (contact.phones.size == 1) {
                        navController.navigate(route = "phoneAction?phone=${contact.phones.firstOrNull()?.phone}") {
                            popUpTo("contacts") { inclusive = false }
                        }
                    } else {
                        navController.navigate(route = "contactDetails?id=${contact.id}") {
                            popUpTo("contacts") { inclusive = false }
                        }
                    }
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(route = "callLog") {
            // Call data is requested before CallLogScreen is composed, using
            // CallLogManager.getUpdateAge() as the age limit.
            CallLogManager.getCalls("CallLog", CallLogManager.getUpdateAge())
            CallLogScreen(
                context = context,
                onCallClick = { call ->
                    navController.navigate(route = "phoneAction?phone=${call.number}") {
                        popUpTo("callLog") { inclusive = false }
                    }
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(
            route = "phoneAction?phone={phone}",
            arguments = listOf(navArgument(name = "phone") {
                type = NavType.StringType
            }),
        ) { backStackEntry ->
            val phone = backStackEntry.arguments?.getString("phone") ?: ""
            context?.ccLogger?.i("phoneAction: $phone")
            PhoneActionScreen(
                context = context,
                phone = phone,
                onCall = { phone ->
                    navController.navigate(route = "preCall/$phone")
                },
                onAppendToWhiteList = { phone ->
                    val error = when (settingsViewModel.updateWhiteListItem(-1, phone)) {
                        true -> "Success"
                        else -> "Error: ${settingsViewModel.lastError}"
                    }
                    Toast.makeText(localContext, error, Toast.LENGTH_SHORT).show()
                    navController.popBackStack()
                },
                onAppendToAutoAnswerList = { phone ->
                    val error = when (settingsViewModel.updateAutoAnswerItem(-1, phone)) {
                        true -> "Success"
                        else -> "Error: ${settingsViewModel.lastError}"
                    }
                    Toast.makeText(localContext, error, Toast.LENGTH_SHORT).show()
                    navController.popBackStack()
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(
            route = "contactDetails?id={id}",
            arguments = listOf(navArgument(name = "id") {
                type = NavType.LongType
            }),
        ) { backStackEntry ->
            val id = backStackEntry.arguments?.getLong("id") ?: 0L
            val contact = ContactsManager.getContactById(id)
            context?.ccLogger?.i("contactDetails: $id -> $contact")
            if (contact == null) {
                navController.popBackStack()
            } else {
                ContactDetailsScreen(
                    context = context,
                    contact = contact,
                    onPhoneClick = { phone ->
                        navController.navigate(route = "phoneAction?phone=$phone") {
                            // Popping up to contacts removes contactDetails, so going back from
                            // phoneAction returns to the contacts list.
                            popUpTo("contacts") { inclusive = false }
                        }
                    },
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
        }

        composable(
            route = "preCall/{phone}",
            arguments = listOf(navArgument(name = "phone") {
                type = NavType.StringType
            })
        ) { backStackEntry ->
            val phone = backStackEntry.arguments?.getString("phone") ?: ""
            context?.ccLogger?.i("PreCall: $phone")
            // The account list and the current selection come from WCCallManager, which the
            // pickAccount route updates before it returns here.
            PreCallScreen(
                context = context,
                number = phone,
                accounts = WCCallManager.phoneAccountsUi,
                currentAccount = WCCallManager.selectedAccount,
                onSelectAccount = {
                    navController.navigate(route = "pickAccount")
                },
                onCall = { phone ->
                    navController.popBackStack()
                    context?.ccLogger?.i("Call: $phone")
                    WCCallManager.call(phone)
                    localContext.startActivity(Intent(localContext, CallActivity::class.java).apply { addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) })
                },
                onCancel = {
                    navController.popBackStack()
                }
            )
        }

        composable(route = "pickAccount") {
            AccountPickerScreen(
                context = context,
                accounts = WCCallManager.phoneAccountsUi,
                currentSelected = WCCallManager.selectedAccount,
                onAccountSelected = { selected ->
                    if (selected >= 0)
                        WCCallManager.selectedAccount = selected
                    navController.popBackStack()},
                onCancel = {
                    navController.popBackStack()
                }
            )
        }

        composable(
            route = "alert/{msg}",
            arguments = listOf(navArgument(name = "msg") {
                type = NavType.StringType
            })
        ) { backStackEntry ->
            val msg = backStackEntry.arguments?.getString("msg") ?: ""
            context?.ccLogger?.w("Alert: $msg")
            // Remembered per back-stack entry. Confirmation calls onTimeout after 2000 ms, which
            // flips this flag, and the next composition takes the else branch.
            val isVisible = remember { mutableStateOf(true) }
            if (isVisible.value) {
                Confirmation(
                    onTimeout = {
                        isVisible.value = false
                    },
                    icon = {
                        Icon(imageVector = Icons.Filled.Warning, contentDescription = null)
                    },
                    durationMillis = 2000L,
                ) {
                    Text(text = msg)
                }
            } else {
                // the alert timed out: go back to the main screen
                navController.navigate(route = "main") {
                    popUpTo("main") { inclusive = false }
                }
            }
        }
    }
}

/**
 * Previews the graph with a null context, so no logging or colour lookup goes through an activity.
 */
@Preview(device = WearDevices.LARGE_ROUND, showSystemUi = true)
@Composable
fun DefaultPreview() {
    WearApp(null)
}
