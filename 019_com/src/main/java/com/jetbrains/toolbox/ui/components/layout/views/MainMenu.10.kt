package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

val ProfileImageSize = 4.unit
val DefaultBadgeSize = 0.75.unit
val ProgressBadgeSize = 1.unit

@Composable
private fun buildSelfUpdateMenuItems(
    selfUpdates: SelfUpdateViewState,
    onUpdateRequest: () -> Unit,
): List<MenuItem> {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    // No update means no separator and no item, so the menu keeps its normal form.
    if (!selfUpdates.updateAvailable) {
        return emptyList()
    }

    val updateMenuItemType = if (selfUpdates.updateDownloaded) {
        FusEnums.MainMenuItems.RESTART_TO_COMPLETE_UPDATE
    } else if (selfUpdates.updateRunning) {
        // A running update without a progress flow counts as UPDATING, not DOWNLOADING_UPDATE.
        if (selfUpdates.downloadingProgress == null) FusEnums.MainMenuItems.UPDATING else FusEnums.MainMenuItems.DOWNLOADING_UPDATE
    } else {
        FusEnums.MainMenuItems.DOWNLOAD_UPDATE
    }

    val updateMenuItemTooltipText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Install version {{version}}", "version" to selfUpdates.version)
    } else {
        i18n.tr("Download version {{version}}", "version" to selfUpdates.version)
    }

    val updateMenuItemAccessibleText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Install version {{version}}", "version" to selfUpdates.version.accessibleVersion())
    } else {
        i18n.tr("Download version {{version}}", "version" to selfUpdates.version.accessibleVersion())
    }

    val updateMenuItemText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Restart to complete update")
    } else if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
        // collectAsState runs only while a download has a progress flow. toInt truncates, so 0.999
        // shows as 99% and 0.42 as 42%.
        val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0F
        val progressInPercents = (progress * 100).toInt()
        i18n.tr("Downloading update… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString())
    } else if (selfUpdates.updateRunning) {
        i18n.tr("Updating…")
    } else {
        i18n.tr("Download an update")
    }

    return listOf(
        MenuSeparator(),
        MenuItem(
            enabled = !selfUpdates.updateRunning,
            onClick = remember(statisticsManager, updateMenuItemType, onUpdateRequest) {
                {
                    // The click is reported before the request runs, and skipped when no handler
                    // is set.
                    statisticsManager.onMainMenuItemClicked?.invoke(updateMenuItemType)
                    onUpdateRequest()
                }
            },
            tooltip = updateMenuItemTooltipText,
            accessibleName = updateMenuItemAccessibleText,
            id = "UPDATE_MENU_ITEM",
        ) {
            HorizontalZebra(1.unit) {
                selfUpdatesContent(selfUpdates, updateMenuItemText)
            }
        }
    )
}
