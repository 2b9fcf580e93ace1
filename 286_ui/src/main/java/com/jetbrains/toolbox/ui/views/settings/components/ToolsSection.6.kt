package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.LayoutDirection
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.diskUsage.DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.layout.HSpacer

@Composable
private fun AnimatedVisibilityScope.cleanCacheFadeIn(
    layoutDirection: LayoutDirection,
    state: SettingsViewState.Tools,
    i18n: I18n,
    model: SettingsViewModel.Tools,
    humanizedDownloadCache: String
) {
    // Horizontal insets come from the default field paddings resolved for the layout direction, so
    // start and end swap correctly in right-to-left layouts; only the vertical padding is reduced
    // to half a unit.
    Field(
        paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            top = 0.5.unit,
            bottom = 0.5.unit
        ),
        content = {
            DiskUsageActionRow(
                linkText = i18n.tr("Clean up download cache"),
                onClick = remember(model) { model::cleanDownloadCache },
                helpTitle = i18n.tr("More on the download cache"),
                helpText = i18n.tr("The download cache is used to store installation files, reducing the time required for installing, rolling back, or downgrading tools. Deleting them can free up some space."),
                loading = state.diskUsage.cleaningDownloadCache,
                sizeText = humanizedDownloadCache
            )
        }
    )
}

@Composable
private fun AnimatedVisibilityScope.totalDiskUsageFadeIn(
    layoutDirection: LayoutDirection,
    i18n: I18n,
    humanizedTotalDiskUsage: String
) {
    Field(
        paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            top = 0.5.unit,
            bottom = 0.5.unit
        ),
        content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = i18n.tr("Total:"))
                HSpacer(0.75.unit)
                SecondaryText(humanizedTotalDiskUsage, style = MaterialTheme.typography.body1)
            }
        }
    )
}

@Composable
private fun notifyThresholdLabel(i18n: I18n, labelModifier: androidx.compose.ui.Modifier) =
    Text(
        text = i18n.tr("Notify me when removable {{appName}} data exceeds threshold",
                "appName" to "Toolbox App"),
        modifier = labelModifier
    )

@Composable
private fun thresholdSelect(
    threshold: Long,
    model: SettingsViewModel.Tools
) {
    // A custom threshold that is not one of the presets is offered as an extra first item
    val effectivePresets = if (DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES.contains(threshold)) {
        // The threshold is already a preset, so the list is used as is and no duplicate entry
        // appears.
        DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES
    } else {
        // Prepending keeps the current value among the items, so `selected` always matches an
        // entry; the custom value shows first, ahead of the presets.
        listOf(threshold) + DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES
    }
    Select(
        items = effectivePresets.map { bytes ->
            SelectItem(text = humanFileSize(bytes), value = bytes)
        },
        selectedValue = threshold,
        onSelectedChange = remember(model) { model::setDiskUsageNotificationThreshold }
    )
}
