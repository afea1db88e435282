/*
 * The app's start. It creates the NfcManager and the three view models, hands the manager to the
 * NFC view model and turns reader mode on while the activity is resumed. The content provides the
 * appearance settings, applies the theme they pick, and shows the navigation graph between a top
 * bar, whose actions open the tag detail and write screens, and a bottom bar of bottomNavItems.
 */
package com.pelbetia.sensenfc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.pelbetia.sensenfc.nfc.NfcManager
import com.pelbetia.sensenfc.ui.navigation.NavGraph
import com.pelbetia.sensenfc.ui.navigation.Screen
import com.pelbetia.sensenfc.ui.navigation.bottomNavItems
import com.pelbetia.sensenfc.ui.theme.AppearanceSettings
import com.pelbetia.sensenfc.ui.theme.LocalAppearance
import com.pelbetia.sensenfc.ui.theme.SenseNFCTheme
import com.pelbetia.sensenfc.viewmodel.BulkReadViewModel
import com.pelbetia.sensenfc.viewmodel.NfcViewModel
import com.pelbetia.sensenfc.viewmodel.WriteViewModel

/**
 * Keeps the three view models for the activity's lifetime, builds the composed UI once in
 * onCreate, and calls enableReader in onResume and disableReader in onPause.
 */
class MainActivity : ComponentActivity() {

    /**
     * viewModels() creates each view model lazily and keeps it across configuration changes, so
     * the same instances reach every screen through NavGraph.
     */
    private val nfcViewModel: NfcViewModel by viewModels()
    private val bulkReadViewModel: BulkReadViewModel by viewModels()
    private val writeViewModel: WriteViewModel by viewModels()

    /**
     * TopAppBar is an experimental Material3 API, so the opt-in covers its use in setContent
     * below.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager is handed over before setContent and before onResume enables the reader.
        // Because view models outlive a recreated activity, each new activity instance calls
        // initialize again with a manager built on itself.
        nfcViewModel.initialize(NfcManager(this))
        // A single settings object is provided through LocalAppearance below, so every screen and
        // the theme read the same instance.
        val settings = AppearanceSettings(this)

        setContent {
            CompositionLocalProvider(LocalAppearance provides settings) {
                // The dark flag is read from the settings at composition, so every screen under
                // the theme gets the scheme that was picked.
                SenseNFCTheme(darkTheme = settings.isDark()) {
                    val navController = rememberNavController()
                    // Reading the back stack as state recomposes both bars when navigation changes
                    // the top entry. The route stays null until the graph has set its start
                    // destination.
                    val backStack by navController.currentBackStackEntryAsState()
                    val route = backStack?.destination?.route
                    // Both bars navigate through this lambda. launchSingleTop keeps a repeated tap
                    // on the current destination from stacking a second copy of it.
                    val open = { screen: Screen -> navController.navigate(screen.route) { launchSingleTop = true } }
                    Scaffold(
                        topBar = {
                            TopAppBar(
                                title = { Text(getString(R.string.app_name)) },
                                actions = {
                                    listOf(Screen.TagDetail, Screen.Write).forEach { screen ->
                                        IconButton(onClick = { open(screen) }) {
                                            // The label also serves as the content description,
                                            // which is how the tests find the "Tag" and "Write"
                                            // actions.
                                            Icon(screen.icon, contentDescription = screen.label)
                                        }
                                    }
                                },
                            )
                        },
                        bottomBar = {
                            NavigationBar {
                                // A tab counts as selected only when its route string equals the
                                // current destination's route exactly.
                                bottomNavItems.forEach { screen ->
                                    NavigationBarItem(
                                        selected = route == screen.route,
                                        onClick = { open(screen) },
                                        icon = { Icon(screen.icon, contentDescription = null) },
                                        label = { Text(screen.label) },
                                    )
                                }
                            }
                        },
                    ) { inner ->
                        NavGraph(
                            navController = navController,
                            nfcViewModel = nfcViewModel,
                            bulkReadViewModel = bulkReadViewModel,
                            writeViewModel = writeViewModel,
                            modifier = Modifier.padding(inner),
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reader mode is requested again on every return to the foreground, and the NFC state is
        // refreshed right after.
        nfcViewModel.enableReader()
        nfcViewModel.updateNfcEnabled()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so reader mode is asked for only between resume and pause.
        nfcViewModel.disableReader()
    }
}
