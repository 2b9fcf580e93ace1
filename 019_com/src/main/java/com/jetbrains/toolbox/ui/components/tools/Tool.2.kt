package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.HoverableIcon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TooltipArea

/**
 * One size serves the slot, the icon and its hover area, so the icon always fills the reserved
 * space exactly.
 */
private val AvailableToolActionSize = 24.dp

/**
 * A hover action along to the displayed tool widget that signals the user that by hovering the tool
 * a particular action can be triggered from the tool
 * @param isHovered - whether the action is shown
 * @param imageKey - the image key to be used / shown
 * @param modifier - the modifier to apply to the hover action
 * @param iconModifier - the modifier to apply to the hover action icon
 */
@Composable
fun ToolAction(
    isHovered: Boolean,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    imageKey: ImageKey = GenericImageKeys.arrowRight,
) {
    val i18n = LocalI18n.current
    // The box is sized even when not hovered, so the 24dp slot stays reserved and the row does not
    // shift when the icon appears or disappears.
    Box(modifier = modifier.size(AvailableToolActionSize)) {
        if (isHovered) {
            TooltipArea(
                tooltip = i18n.tr("Show details")
            ) {
                HoverableIcon(
                    modifier = iconModifier,
                    imageKey = imageKey,
                    hoverSize = AvailableToolActionSize,
                    size = AvailableToolActionSize
                )
            }
        }
    }
}

/**
 * The menu for handling alterations on available tools
 * @param availableTool - the tool to be manipulated
 * @param contextExpandedState - whether the menu is shown
 * @param onClickInstallUnmanaged - call back for when the install action is requested
 */
@Composable
private fun InstallUnmanagedToolMenu(
    availableTool: AvailableToolViewState,
    contextExpandedState: MutableState<Boolean>,
    onClickInstallUnmanaged: () -> Unit
) {
    val i18n = LocalI18n.current

    val menuItems = listOf(
        MenuItem(
            label = i18n.tr("Install an unmanaged instance"),
            onClick = onClickInstallUnmanaged
        )
    )
    // The menu holds a single entry, so the install action is its only choice.
    ItemMenu(
        contextExpandedState = contextExpandedState,
        items = menuItems,
        tooltip = i18n.tr("Tool actions"),
        modifier = Modifier
            .testTag("availableToolMenu"),
    ) {
        // The tooltip text is the one ItemMenu passes into this lambda; the content description
        // names the tool, so each tool's menu button is told apart.
        MoreIcon(
            tooltip = it,
            contentDescription = i18n.tr("{{toolName}} menu", "toolName" to availableTool.name)
        )
    }
}
