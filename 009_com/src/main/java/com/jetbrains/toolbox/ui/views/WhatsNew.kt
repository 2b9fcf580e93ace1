/*
 * Two composables render a "What's New" screen inside the shared View layout. WhatsNewInLatestApp
 * reads the update manager's status as Compose state, so each status change redraws the title, the
 * loader and the right-side control. Its Update button first logs a usage event and then starts an
 * update in a coroutine on the update manager. WhatsNewInCurrentApp takes the name and release
 * notes as parameters and shows them with no update controls.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalUpdateManager
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit

@Composable
fun WhatsNewInLatestApp() {
    val updateManager = LocalUpdateManager.current
    val statisticsManager = LocalStatisticsManager.current
    // collectAsState turns the status flow into state, so every read of updateInfo below sees the
    // latest value and recomposes when it changes.
    val updateInfo by updateManager.status.collectAsState()

    val title = trl("What's New in {{appName}}", ("appName" to updateInfo.nameAndVersion))

    View(
        title = ViewTitle(titleText = title),
        isLoaderShown = updateInfo.updateAvailable || updateInfo.updateRunning,
        rightSide = {
            val i18n = LocalI18n.current
            if (updateInfo.updateRunning) {
                Row(
                    modifier = Modifier.heightIn(min = 3.unit),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Loader(i18n.tr("Updating…"))
                }
            } else {
                val updateVersion = i18n.tr("Update")
                Button(text = updateVersion, onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.UPDATE
                        generator = FusEnums.UIGenerator.MOUSE
                        withSelf(updateInfo.version)
                        source = FusEnums.UISource.TOOLBOX_SETTINGS
                    }
                    updateManager.launch {
                        updateManager.update(updateToolboxOnly = false)
                    }
                }, enabled = true, focusable = true)
            }

        },

    ) {
        // When the status carries no release notes, the body is left empty.
        updateInfo.whats_new?.let { com.jetbrains.toolbox.ui.components.WhatsNew(it) }
    }
}

@Composable
fun WhatsNewInCurrentApp(nameAndVersion: String, whatsNew: WhatsNew) {

    val title = trl("What's New in {{appName}}", ("appName" to nameAndVersion))

    View(
        title = ViewTitle(titleText = title),
        content = {
            com.jetbrains.toolbox.ui.components.WhatsNew(whatsNew)
        }
    )
}
