/*
 * Shows the end-user agreement screen: a body that renders the agreement text and a footer with a
 * usage-statistics checkbox and Accept and Exit buttons. Managers, window and navigator are read
 * from composition locals at the top so the click handlers can use them later. Accept marks the
 * agreement accepted, stores the checkbox choice in settings, then navigates to the main screen
 * and, when tools are pending migration, on to the migration screen. Exit hides the window and
 * sends exit statistics from a coroutine.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ui.LocalEndUserAgreementManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalMigrationManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.ViewBody
import com.jetbrains.toolbox.ui.components.layout.views.ViewFooter
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewFooterPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.geometry.unit

@Composable
fun EndUserAgreement() {
    val endUserAgreementManager = LocalEndUserAgreementManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val window = LocalApplicationWindow.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // This scope belongs to this composition, so the Exit handler can start the suspending
    // statistics call from a plain click lambda; Compose cancels the scope when the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Default content paddings are reused, but the top is forced to zero and start and end are
        // always resolved for left-to-right layout. The weight of 1 makes the body take all height
        // the footer leaves, which keeps the footer at the bottom.
        ViewBody(
            PaddingValues(
                start = DefaultViewContentPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = 0.unit,
                end = DefaultViewContentPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = DefaultViewContentPaddings.calculateBottomPadding(),
            ),
            modifier = Modifier.weight(1f),
            false,
        ) { renderNative: RenderNative? ->
            if(renderNative != null) {
                // With a native render handle, the agreement text goes through NestedComposeInAwt;
                // without one, it falls back to the web panel below.
                NestedComposeInAwt(renderNative, LocalEndUserAgreementManager.current.agreementText)
            } else {
                // The web panel fills the body and turns off dark-reader and high-contrast
                // handling for the agreement text.
                WebPanel(
                    content = LocalEndUserAgreementManager.current.agreementText,
                    modifier = Modifier.fillMaxSize(),
                    enableDarkReader = false,
                    highContrast = false,
                )
            }
        }

        ViewFooter(
            modifier = Modifier.padding(DefaultViewFooterPaddings)
        ) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Seeded once from the current statistics setting; remember has no key, so later
                // settings changes do not reset it. The choice reaches settings only when Accept
                // is clicked.
                var statsAllowed by remember { mutableStateOf(settingsManager.settings.value.statistics.enabled) }

                Checkbox(
                    text = i18n.tr(
                        "Help JetBrains to improve {{appName}} by sending anonymous usage statistics",
                        "appName" to "Toolbox App",
                    ),
                    state = statsAllowed,
                    onStateChange = { statsAllowed = it },
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(2.unit))

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Read here during composition because composition locals cannot be read
                    // inside the onClick lambda.
                    val migrationManager = LocalMigrationManager.current
                    Button(
                        text = i18n.tr("Accept"),
                        onClick = {
                            endUserAgreementManager.accepted = true
                            settingsManager.settings.update {
                                // update applies this copy atomically to the settings flow,
                                // replacing only the statistics enabled flag and keeping every
                                // other setting.
                                it.copy(
                                    statistics = it.statistics.copy(
                                        enabled = statsAllowed
                                    )
                                )
                            }
                            navigator.navigate(Screen.Main, true)
                            if (migrationManager.anyToolsToMigrate) {
                                // Runs only after the Main navigation, so when tools need
                                // migrating, this is the last navigation made.
                                navigator.navigate(Screen.MigrationTo2_0, true)
                            }
                        },
                        primary = true
                    )
                    Spacer(Modifier.size(1.unit))
                    // Exit does not touch the agreement or settings. If no window is present,
                    // hiding is skipped, but the statistics call is still launched.
                    Button(
                        text = i18n.tr("Exit"),
                        onClick = {
                            window.window?.isVisible = false
                            coroutineScope.launch { sendExitStatistics(statisticsManager) }
                        }
                    )
                }
            }
        }
    }
}
