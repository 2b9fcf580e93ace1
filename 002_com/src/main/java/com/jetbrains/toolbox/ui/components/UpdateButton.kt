/*
 * Renders a localized "Update" button inside a tooltip area, with the tooltip defaulting to the
 * update item's display name. The caller supplies the click handler and modifier.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Tooltip

@Composable
fun UpdateButton(
    updateItem: InstalledToolViewState.UpdateItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tooltip: @Composable (() -> Unit) = { Tooltip(updateItem.displayName) },
) {
    val i18n = LocalI18n.current
    TooltipArea(
        tooltip = tooltip
    ) {
        Button(
            text = i18n.tr("Update"),
            onClick = onClick,
            modifier = modifier,
            focusable = updateItem.isReadyToApply,
            enabled = true
        )
    }
}
