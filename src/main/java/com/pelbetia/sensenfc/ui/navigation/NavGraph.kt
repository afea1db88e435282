/*
 * Builds the app's Compose navigation: a fixed four-screen list for a bottom bar and a NavHost
 * that maps each Screen route to its composable, starting at Home. The caller creates the
 * controller and view models, so every destination gets the same instances and their state
 * persists across screen changes.
 */
package com.pelbetia.sensenfc.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.pelbetia.sensenfc.ui.screens.BulkReadScreen
import com.pelbetia.sensenfc.ui.screens.HomeScreen
import com.pelbetia.sensenfc.ui.screens.NdefReadScreen
import com.pelbetia.sensenfc.ui.screens.SettingsScreen
import com.pelbetia.sensenfc.ui.screens.TagDetailScreen
import com.pelbetia.sensenfc.ui.screens.WriteScreen
import com.pelbetia.sensenfc.viewmodel.BulkReadViewModel
import com.pelbetia.sensenfc.viewmodel.NfcViewModel
import com.pelbetia.sensenfc.viewmodel.WriteViewModel

/**
 * List order is the display order; TagDetail and Write are left out, so they are reached only by
 * navigating to their routes.
 */
val bottomNavItems: List<Screen> = listOf(
    Screen.Home,
    Screen.BulkRead,
    Screen.NdefRead,
    Screen.Settings,
)

@Composable
fun NavGraph(
    navController: NavHostController,
    nfcViewModel: NfcViewModel,
    bulkReadViewModel: BulkReadViewModel,
    writeViewModel: WriteViewModel,
    modifier: Modifier = Modifier,
) {
    // Any route passed to navController.navigate must be registered below, or navigation fails at
    // runtime.
    NavHost(
        navController = navController,
        startDestination = Screen.Home.route,
        modifier = modifier,
    ) {
        composable(Screen.Home.route) {
            HomeScreen(nfcViewModel, bulkReadViewModel)
        }
        // The route carries no arguments, so anything this screen shows must already be held in
        // nfcViewModel.
        composable(Screen.TagDetail.route) {
            TagDetailScreen(nfcViewModel)
        }
        composable(Screen.NdefRead.route) {
            NdefReadScreen(nfcViewModel, bulkReadViewModel)
        }
        composable(Screen.BulkRead.route) {
            BulkReadScreen(nfcViewModel, bulkReadViewModel)
        }
        composable(Screen.Write.route) {
            WriteScreen(nfcViewModel, writeViewModel)
        }
        // Settings is the only destination given no view model.
        composable(Screen.Settings.route) {
            SettingsScreen()
        }
    }
}
