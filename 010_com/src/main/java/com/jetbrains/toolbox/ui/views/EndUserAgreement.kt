/*
 * Shows the end-user agreement screen, where the user accepts or exits, with an opt-in for usage
 * statistics. Managers, window, navigator, translator and exit trigger come from composition
 * locals and are captured by the button handlers. The checkbox edits only local state, which is
 * written to settings only when Accept is clicked. Exit closes the app without writing any
 * setting.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.ui.LocalEndUserAgreementManager
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.components.layout.views.ViewBody
import com.jetbrains.toolbox.ui.components.layout.views.ViewFooter
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewFooterPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.geometry.unit

@Composable
fun EndUserAgreement() {
    // Composition locals can only be read during composition, so each is read here and then
    // captured by the click lambdas below.
    val endUserAgreementManager = LocalEndUserAgreementManager.current

    val settingsManager = LocalSettingsManager.current

    val window = LocalApplicationWindow.current

    val navigator = LocalNavigator.current

    val i18n = LocalI18n.current

    val exitTrigger = LocalExitTrigger.current

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The weight of 1 gives the body all the height left over in the column, which pushes the
        // footer to the bottom. Its top padding is zero, while start, end and bottom follow the
        // default content paddings.
        ViewBody(
            contentPadding = PaddingValues(start = DefaultViewContentPaddings.calculateStartPadding(LayoutDirection.Ltr), top = 0.unit, end = DefaultViewContentPaddings.calculateEndPadding(LayoutDirection.Ltr), bottom = DefaultViewContentPaddings.calculateBottomPadding()),
            modifier = Modifier.weight(1.0f),
            applyBottomPadding = false
        ) {
        }

        ViewFooter(modifier = Modifier.padding(DefaultViewFooterPaddings)) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // `remember` runs the initializer once, so the checkbox starts from the saved
                // statistics setting and keeps the user's toggles across recompositions. Later
                // changes to the settings do not reset it.
                val statsAllowed = remember { mutableStateOf((settingsManager.settings.value).statistics.enabled) }

                Checkbox(
                    label = i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App"),
                    checked = statsAllowed.value,
                    onCheckedChange = { statsAllowed.value = it },
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(2.unit))

                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Marks the agreement accepted, then saves the checkbox choice, then navigates
                    // to the main screen. Nested `copy` calls replace only `statistics.enabled`
                    // and keep every other settings field.
                    Button(label = i18n.tr("Accept"), onClick = {
                        endUserAgreementManager.setAccepted(true)
                        settingsManager.updateSettings {
                            it.copy(
                                statistics = it.statistics.copy(
                                    enabled = statsAllowed.value
                                )
                            )
                        }
                        navigator.navigate(Screen.Main, animated = true)
                    }, primary = true)

                    Spacer(modifier = Modifier.size(1.unit))

                    // Hides the window before requesting exit. If `window.window` is null, the
                    // safe call skips hiding and the exit is still requested.
                    Button(label = i18n.tr("Exit"), onClick = {
                        window.window?.isVisible = false
                        exitTrigger.triggerExit("Exit button in EUA clicked")
                    })
                }
            }
        }
    }
}
