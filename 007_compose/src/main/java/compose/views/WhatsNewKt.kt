/*
 * Two composables show release notes inside a View. WhatsNewInLatestApp follows the update
 * manager's status, so the accent, action area and notes recompose whenever that status changes;
 * WhatsNewInCurrentApp only displays the notes it is given.
 */
package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager

import com.jetbrains.toolbox.ui.components.layout.views.View

import compose.components.Loader

import jewel.Button

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
fun WhatsNewInLatestApp() {
    val updateManager = LocalUpdateManager.current
    val statisticsManager = LocalStatisticsManager.current
    // Each new status from the flow triggers recomposition of this whole View.
    val updateInfo by updateManager.status.collectAsState()

    View(
        showTopAccentColor = updateInfo.updateAvailable || updateInfo.updateRunning,
        actions = {
            val i18n = LocalI18n.current

            if (updateInfo.updateRunning) {
                // While an update runs, a loader replaces the button, so no second update can be
                // started from here.
                Loader(i18n.tr(""))
            } else {
                // The click records statistics with the current status, then starts a
                // non-mandatory update in GlobalScope, which is not cancelled when this composable
                // leaves the screen.
                Button(
                    i18n.tr(""),
                    onClick = {
                        statisticsManager.updateClicked(updateInfo)
                        GlobalScope.launch { updateManager.update(isMandatory = false) }
                    },
                    isEnabled = !updateInfo.updateRunning,
                    isPrimary = true
                )
            }
        }
    ) {
        // With no notes, the content block returns early and only the View and its actions appear.
        val whatsNew = updateInfo.whats_new ?: return@View
        compose.components.WhatsNew(whatsNew)
    }
}

@Composable
fun WhatsNewInCurrentApp(whatsNew: WhatsNew) =
    View {
        compose.components.WhatsNew(whatsNew)
    }
