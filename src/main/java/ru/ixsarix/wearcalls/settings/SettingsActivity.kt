/*
 * Hosts the watch app's settings UI. The activity supplies itself as the ComposeContext, and the
 * Settings composable builds a swipe-to-dismiss navigation graph on top of it. Every route shares
 * one SettingsViewModel: its settings state feeds the phone lists, and edits go back through its
 * update and delete methods before the route pops itself. List screens open edit and delete routes
 * with the item's index and phone as query arguments, and a missing index defaults to -1, which
 * the view model treats as append. Back presses pop the stack until nothing is left beneath, then
 * finish the activity.
 */
package ru.ixsarix.wearcalls.settings

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.annotation.ColorRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.dialog.Confirmation
import androidx.wear.compose.material3.Text
import androidx.wear.compose.navigation.SwipeDismissableNavHost
import androidx.wear.compose.navigation.composable
import androidx.wear.compose.navigation.rememberSwipeDismissableNavController
import androidx.wear.compose.ui.tooling.preview.WearPreviewDevices
import ru.ixsarix.wearcalls.AppApp
import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.presentation.AboutScreen
import ru.ixsarix.wearcalls.presentation.ComposeConfig
import ru.ixsarix.wearcalls.presentation.ComposeContext
import ru.ixsarix.wearcalls.presentation.ConfirmationScreen
import ru.ixsarix.wearcalls.presentation.Numpad
import ru.ixsarix.wearcalls.presentation.settings.MainScreen
import ru.ixsarix.wearcalls.presentation.settings.PhoneListScreen
import ru.ixsarix.wearcalls.presentation.settings.ServiceScreen
import ru.ixsarix.wearcalls.presentation.settings.WebServerScreen
import ru.ixsarix.wearcalls.presentation.theme.WearCallsTheme

/**
 * Serves as the ComposeContext for every screen, handing them the application context, this
 * activity as the activity context, its "Settings" logger and a theme-aware color lookup.
 */
class SettingsActivity : ComponentActivity(), ComposeContext {

    private val logger = AppLogger("Settings")

    override val appContext: Context get() = AppApp.instance.applicationContext
    override val activityContext: Context get() = this
    override val ccLogger: AppLogger get() = logger
    /**
     * Resolves the color resource against the activity's current theme and wraps the resulting
     * ARGB int in a Compose Color.
     */
    override fun ccColor(@ColorRes id: Int): Color = Color(resources.getColor(id, theme))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.i("create")
        // Settings receives this activity as its context, so the screens log through this
        // activity's logger and can reach the activity context.
        setContent { WearCallsTheme { Settings(this) } }
    }
}

/**
 * Root of the settings navigation. The context may be null, as in the preview, and then every
 * logging and log-sharing call is skipped through safe calls.
 */
@Composable
fun Settings(context: ComposeContext?) {
    ComposeConfig.Init(context)

    // viewModel returns the instance already held by the current ViewModelStoreOwner when there is
    // one, so the factory and repository are used only on first creation, and every route below
    // shares this model.
    val model: SettingsViewModel = viewModel(
        factory = SettingsViewModelFactory(
            repository = AppApp.instance.settings
        )
    )

    // Collected only while the lifecycle is at least started; the list routes read whiteList and
    // autoAnswerList from it on each recomposition.
    val settings by model.settingsState.collectAsStateWithLifecycle()

    val navController = rememberSwipeDismissableNavController()

    // Remembering the listener, keyed on context, keeps the same object across recompositions,
    // because the add call below runs on every composition.
    val onDestinationChanged = remember(context) {
        NavController.OnDestinationChangedListener { _, destination, _ ->
            context?.ccLogger?.i("nav to: ${destination.route}")
        }
    }

    navController.addOnDestinationChangedListener(onDestinationChanged)

    val activity = LocalActivity.current

    // Takes over system back for the whole graph. If an entry lies below the current one it pops;
    // on the last entry it finishes the activity instead of leaving an empty host.
    BackHandler(true) {
        context?.ccLogger?.i("back: ${navController.previousBackStackEntry?.id}")
        if (navController.previousBackStackEntry != null) {
            navController.popBackStack()
        } else activity?.finish()
    }

    SwipeDismissableNavHost(
        navController = navController,
        startDestination = "main"
    ) {
        // Start destination. Its onBack finishes the activity directly rather than popping.
        composable("main") {
            MainScreen(
                context = context,
                viewModel = model,
                onClickWhiteList = { navController.navigate("white_list") },
                onClickAutoAnswerList = { navController.navigate("auto_answer_list") },
                onService = { navController.navigate("service") },
                onBack = { activity?.finish() },
            )
        }

        composable("white_list") {
            // Add and edit both open the same Numpad route. Before pushing, popUpTo white_list
            // (non-inclusive) removes anything above the list, so at most one edit or delete
            // screen sits on it. Index and phone travel as query parameters, e.g.
            // edit_white_list?index=2&phone=123.
            PhoneListScreen(
                context=context,
                title = "White list",
                phones = settings.whiteList,
                onBack = { navController.popBackStack() },
                onAdd = { navController.navigate("edit_white_list") { popUpTo("white_list") { inclusive = false } } },
                onEdit = { index, phone ->
                    navController.navigate("edit_white_list?index=$index&phone=$phone") { popUpTo("white_list") { inclusive = false } }
                },
                onDelete = { index, phone ->
                    navController.navigate("delete_white_list?index=$index&phone=$phone") { popUpTo("white_list") { inclusive = false } }
                }
            )
        }

        // Both query arguments are optional. The bare route from onAdd yields index -1 and phone
        // "", so Numpad starts empty and updateWhiteListItem(-1, phone) appends the number.
        composable(
            "edit_white_list?index={index}&phone={phone}",
            arguments = listOf(
                navArgument("index") { type = NavType.IntType; defaultValue = -1 },
                navArgument("phone") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            val index = backStackEntry.arguments?.getInt("index")
            val initValue = backStackEntry.arguments?.getString("phone") ?: ""

            context?.ccLogger?.i("edit_white_list: index:$index value:$initValue")

            // onDone pops whether or not the update succeeds; a rejected empty or duplicate value
            // shows up only in lastError and the log.
            Numpad(
                context = context,
                value = initValue,
                onDone = { phone ->
                    model.updateWhiteListItem(index, phone)
                    navController.popBackStack()
                },
                onCancel = { navController.popBackStack() }
            )
        }

        composable(
            "delete_white_list?index={index}&phone={phone}",
            arguments = listOf(
                navArgument("index") { type = NavType.IntType; defaultValue = -1 },
                navArgument("phone") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            val index = backStackEntry.arguments?.getInt("index")
            val phone = backStackEntry.arguments?.getString("phone") ?: ""

            context?.ccLogger?.i("delete_white_list: index:$index phone:$phone")

            // The confirmation appears only with an index and a non-empty phone; otherwise the
            // route removes itself at once. The message shows the phone, but the deletion goes by
            // index.
            if (index != null && phone.isNotEmpty()) {
                ConfirmationScreen(
                    context = context,
                    icon = Icons.Default.Delete,
                    message = "You are want delete number\n$phone\nfrom white list?",
                    onDismissRequest = { navController.popBackStack() },
                    onConfirmation = {
                        model.deleteWhiteListItem(index)
                        navController.popBackStack()
                    }
                )
            } else navController.popBackStack()
        }

        // Mirrors the white-list routes, using autoAnswerList and the auto-answer methods of the
        // view model.
        composable("auto_answer_list") {
            PhoneListScreen(
                context = context,
                title = "Auto answer list",
                phones = settings.autoAnswerList,
                emptyListMessage = "If the list is empty and white list enabled, the auto answer will work for all numbers in the white list.",
                onBack = { navController.popBackStack() },
                onAdd = { navController.navigate("edit_auto_answer_list") { popUpTo("auto_answer_list") { inclusive = false } } },
                onEdit = { index, phone ->
                    navController.navigate("edit_auto_answer_list?index=$index&phone=$phone") { popUpTo("auto_answer_list") { inclusive = false } }
                },
                onDelete = { index, phone ->
                    navController.navigate("delete_auto_answer_list?index=$index&phone=$phone") { popUpTo("auto_answer_list") { inclusive = false } }
                }
            )
        }

        // Same argument defaults as the white-list edit route: the bare route gives index -1,
        // which makes updateAutoAnswerItem append.
        composable(
            "edit_auto_answer_list?index={index}&phone={phone}",
            arguments = listOf(
                navArgument("index") { type = NavType.IntType; defaultValue = -1 },
                navArgument("phone") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            val index = backStackEntry.arguments?.getInt("index")
            val initValue = backStackEntry.arguments?.getString("phone") ?: ""

            context?.ccLogger?.i("edit_auto_answer_list: index:$index value:$initValue")

            Numpad(
                context = context,
                value = initValue,
                onDone = { phone ->
                    model.updateAutoAnswerItem(index, phone)
                    navController.popBackStack()
                },
                onCancel = { navController.popBackStack() }
            )
        }

        // Same guard as the white-list delete route: without an index or a non-empty phone, the
        // entry is popped instead of confirmed.
        composable(
            "delete_auto_answer_list?index={index}&phone={phone}",
            arguments = listOf(
                navArgument("index") { type = NavType.IntType; defaultValue = -1 },
                navArgument("phone") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            val index = backStackEntry.arguments?.getInt("index")
            val phone = backStackEntry.arguments?.getString("phone") ?: ""

            context?.ccLogger?.i("delete_auto_answer_list: index:$index phone:$phone")

            if (index != null && phone.isNotEmpty()) {
                ConfirmationScreen(
                    context = context,
                    icon = Icons.Default.Delete,
                    message = "You are want delete number\n$phone\nfrom auto answer list?",
                    onDismissRequest = { navController.popBackStack() },
                    onConfirmation = {
                        model.deleteAutoAnswerItem(index)
                        navController.popBackStack()
                    }
                )
            } else navController.popBackStack()
        }

        // Log sharing uses the activity context rather than the application context, and does
        // nothing when context is null.
        composable("service") {
            ServiceScreen(
                context = context,
                viewModel = model,
                onWebServer = { navController.navigate("web_server") },
                onShareLog = { context?.activityContext?.let { AppApp.instance.shareLogFile(it) } },
                onAbout = { navController.navigate("about") },
                onBack = { navController.popBackStack() }
            )
        }

        // The web server screen receives the context under the parameter name ccContext; its back
        // action only pops.
        composable("web_server") {
            WebServerScreen(
                ccContext = context,
                onBack = { navController.popBackStack() }
            )
        }

        composable("about") {
            AboutScreen(
                context = context,
                onClick = { navController.popBackStack() }
            )
        }

        // Arriving here pops this entry during composition, which returns to whatever entry lay
        // beneath it.
        composable("back") {
            navController.popBackStack()
        }

        // Logs msg as a warning and shows it in a warning confirmation for 2000 ms. After the
        // timeout the flag drops and the route navigates to main, first popping every entry above
        // the existing main.
        composable(
            "alert/{msg}",
            arguments = listOf(navArgument("msg") { type = NavType.StringType })
        ) { backStackEntry ->
            val msg = backStackEntry.arguments?.getString("msg") ?: ""

            context?.ccLogger?.w("Alert: $msg")

            // Remembered for this entry's composition, so the dialog shows once, and the
            // recomposition after the timeout takes the navigation branch.
            val showDialog = remember { mutableStateOf(true) }

            if (showDialog.value) {
                Confirmation(
                    onTimeout = { showDialog.value = false },
                    icon = { Icon(imageVector = Icons.Default.Warning, contentDescription = null) },
                    durationMillis = 2000,
                ) {
                    Text(msg)
                }
            } else navController.navigate("main") { // навигируем на какой-нибудь dismissable
                popUpTo("main") { inclusive = false }
            }
        }
    }
}

/**
 * The preview passes null, so there is no activity context, no logging and no log sharing.
 */
@WearPreviewDevices
@Composable
fun SettingsPreview() {
    Settings(null)
}
