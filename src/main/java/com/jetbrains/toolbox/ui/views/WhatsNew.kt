/*
 * Renders a header icon that leads to release notes for the running build, and two screens that
 * show release notes with Compose. WhatsNewIcon loads the current build's notes once, then checks
 * them against the last build number kept in storage and the self-update state. On click it logs a
 * statistics event, navigates to the current-app notes screen and stores the running build number,
 * which hides the icon on the next recomposition. WhatsNewInLatestApp follows the self-update
 * view-model state to show notes for an available update, with a footer that starts the update and
 * may open a restart dialog. WhatsNewInCurrentApp only displays the notes it is passed.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

/**
 * Returns false whenever the notes are null, which includes the time before loading finishes.
 * Otherwise it returns true only when no update is available and the stored build number is either
 * missing or lower than the running one. Example: stored 100 and running 101 makes the let yield
 * false, so != true passes. A stored null makes the let yield null, which also passes.
 */
private fun shouldShowWhatsNew(
    selfUpdates: SelfUpdateViewState,
    whatsNew: WhatsNew?,
    lastShownBuildNumber: BuildNumber?
): Boolean {
    if (whatsNew == null) return false
    // we show whats new button if it has not been shown for current build yet and not update is available
    return lastShownBuildNumber?.let { it >= Build.buildNumber } != true && !selfUpdates.updateAvailable
}

@Composable
fun WhatsNewIcon(selfUpdateViewModel: SelfUpdateViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val selfUpdates by selfUpdateViewModel.state.collectAsState()
    val storageManager = LocalStorageManager.current
    val storage by storageManager.storage.collectAsState()
    val lastShownVersion = storage.lastShownWhatsNewBuildNumber
    // The state starts at null, so the icon stays hidden until getWhatsNewInCurrentBuild returns.
    // With no keys given, the producer runs once while this composable stays in the composition.
    val whatsNewInCurrentVersion by produceState<WhatsNew?>(initialValue = null) {
        value = selfUpdateViewModel.getWhatsNewInCurrentBuild()
    }

    if (shouldShowWhatsNew(selfUpdates, whatsNewInCurrentVersion, lastShownVersion)) {
        val content = i18n.tr("What's new in version {{version}}", "version" to selfUpdates.currentVersion)
        TooltipArea(content) {
            WithBadge(Badge.Notification, alignment = BadgeAlignment.TopEnd) {
            IconButton(
                GenericImageKeys.Gift,
                contentDescription = content,
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        withSelf(selfUpdates.currentBuildNumber.value)
                        source = FusEnums.UISource.HEADER
                    }
                    navigator.navigate(
                        Screen.WhatsNewInCurrentApp(
                            selfUpdates.currentNameAndVersion,
                            whatsNewInCurrentVersion
                        )
                    )
                    if (!Build.isSNAPSHOT) {
                        // Storing the running build number makes the stored value >=
                        // Build.buildNumber, so shouldShowWhatsNew turns false. SNAPSHOT builds
                        // skip this write, so on them the icon keeps showing after a click.
                        storageManager.storage.update { it.copy(lastShownWhatsNewBuildNumber = Build.buildNumber) }
                    }
                },
            )
            }
        }
    }
}

@Composable
fun WhatsNewInLatestApp(
    selfUpdateViewModel: SelfUpdateViewModel
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val updateInfo by selfUpdateViewModel.state.collectAsState()
    // if we land on the screen, but no update is actually available, we get back immediately
    if (!updateInfo.isInitialLoading && !updateInfo.updateAvailable) LocalNavigator.current.back()
    var restartToUpdateDialogVisible by remember { mutableStateOf(false) }
    // The title uses a fixed app name while initial loading is in progress. It switches to
    // nameAndVersion once loading ends.
    val appName = if (updateInfo.isInitialLoading) "Toolbox App" else updateInfo.nameAndVersion

    // The footer is shown while either updateAvailable or updateRunning is true. While an update
    // runs, it shows a Loader in place of the button.
    View(
        viewTitle = ViewTitle(trl("What's New in {{appName}}", "appName" to appName)),
        footerContent = {
            val i18n = LocalI18n.current

            if (updateInfo.updateRunning) {
                Row(
                    modifier = Modifier.heightIn(min = 3.unit),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Loader(i18n.tr("Updating…"))
                }
            }  else {
                // The label is "Update" once the update has been downloaded and "Download" before
                // that. Both labels run the same click handler with update(false).
                val buttonText = if (updateInfo.updateDownloaded) i18n.tr("Update") else i18n.tr("Download")
                // After logging, the handler opens the restart dialog only when update returns
                // HasBlockers. Any other result sets the flag back to false.
                Button(buttonText,
                    enabled = true,
                    primary = true,
                    onClick = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.UPDATE
                            generator = FusEnums.UIGenerator.MOUSE
                            withSelf(updateInfo.version)
                            source = FusEnums.UISource.TOOLBOX_SETTINGS
                        }
                        val result = selfUpdateViewModel.update(false)
                        restartToUpdateDialogVisible = result == SelfUpdateViewModel.UpdateResult.HasBlockers
                    }
                )
            }
        },
        footerVisible = updateInfo.updateAvailable || updateInfo.updateRunning
    ) {
        Island(contentPadding = PaddingValues()) {
            // When the state holds no notes, the island is left empty.
            updateInfo.whatsNew?.let { WhatsNew(it) }
        }
    }

    if (restartToUpdateDialogVisible) {
        // The dialog shows the counts of active connections and non-idle tools. Confirming hides
        // it and calls update(true). Dismissing only hides it.
        RestartToUpdateDialog(
            updateInfo.activeConnectionsCount,
            updateInfo.nonIdleToolsCount,
            {
                restartToUpdateDialogVisible = false
                selfUpdateViewModel.update(true)
            },
            { restartToUpdateDialogVisible = false },
        )
    }
}

/**
 * Shows the notes it is given under a title built from nameAndVersion, with no footer and no reads
 * of update state.
 */
@Composable
fun WhatsNewInCurrentApp(nameAndVersion: String, whatsNew: WhatsNew) {
    val appName = nameAndVersion
    View(
        viewTitle = ViewTitle(trl("What's New in {{appName}}", "appName" to appName)),
    ) {
        Island(contentPadding = PaddingValues()) {
            WhatsNew(whatsNew)
        }
    }
}
