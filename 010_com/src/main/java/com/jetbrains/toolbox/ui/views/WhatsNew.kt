/*
 * Two composable screens show release notes under a "What's New in {{appName}}" title. The first
 * reads state from SelfUpdateViewModel and shows buttons only while an update is available or
 * running. While the update runs, those buttons are a loader; otherwise they are an Update button.
 * Its notes area stays empty when the state has no notes. The second screen receives its name,
 * version and notes as arguments and shows no buttons.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit

@Composable
fun WhatsNewInLatestApp(
    selfUpdateViewModel: SelfUpdateViewModel
) {
    val statisticsManager = LocalStatisticsManager.current
    // collectAsState subscribes to the view model's state, so the title, buttons and notes
    // recompose whenever that state changes.
    val updateInfo by selfUpdateViewModel.state.collectAsState()
    View(navbar = ViewTitle(trl("What's New in {{appName}}", "appName" to updateInfo.nameAndVersion)),
        buttonsVisible = updateInfo.updateAvailable || updateInfo.updateRunning,
        buttons = {
            val i18n = LocalI18n.current
            if (updateInfo.updateRunning) {
                // updateRunning is checked first, so when both flags are true the loader replaces
                // the Update button and no second update can be started from this screen.
                Row(
                    modifier = Modifier.heightIn(min = 3.unit),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Loader(label = i18n.tr("Updating…"))
                }
            } else {
                // The click first logs a statistics event carrying the version held in state at
                // that moment, and only then calls update().
                Button(text = i18n.tr("Update"), primary = true, enabled = true, onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.UPDATE
                        generator = FusEnums.UIGenerator.MOUSE
                        withSelf(updateInfo.version)
                        source = FusEnums.UISource.TOOLBOX_SETTINGS
                    }
                    selfUpdateViewModel.update()
                })
            }
        },
        content = {
            updateInfo.whatsNew?.let { whatsNew ->
                com.jetbrains.toolbox.ui.components.WhatsNew(whatsNew = whatsNew)
            }
        }
    )
}

/**
 * This screen takes its notes as parameters rather than from a view model, so it does not change
 * with update state.
 */
@Composable
fun WhatsNewInCurrentApp(
    nameAndVersion: String,
    whatsNew: com.jetbrains.toolbox.feed.WhatsNew
) {
    View(navbar = ViewTitle(trl("What's New in {{appName}}", "appName" to nameAndVersion)),
        content = {
            com.jetbrains.toolbox.ui.components.WhatsNew(whatsNew = whatsNew)
        }
    )
}
