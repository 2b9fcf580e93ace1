/*
 * Renders a deprecated Update button for an installed tool inside a tooltip area, whose default
 * tooltip shows the update item's localized buttonTooltip. Clicks go straight to onClick, and the
 * label comes from i18n.tr.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.TooltipArea

@Deprecated(
    "Does not name the download size. Use com.jetbrains.toolbox.ui.components.tools.UpdateButton, which takes a ToolDistributionInfo. The signatures differ, so the move is not mechanical.",
)
@Composable
fun UpdateButton(
    updateItem: InstalledToolViewState.UpdateItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tooltip: @Composable (() -> Unit)? = {
        Tooltip(updateItem.buttonTooltip.localize(LocalI18n.current))
    },
) {
    val i18n = LocalI18n.current

    //TODO: do we really need tooltip?
    TooltipArea(
        tooltip = tooltip,
    ) {
        Button(
            i18n.tr("Update"),
            modifier,
            enabled && updateItem.isReadyToApply,
            true,
            onClick = onClick,
        )
    }
}
