/*
 * Shows an anchor composable inside a clickable box that opens a list popup through the modal
 * dialog manager, placed directly under the anchor. On each layout the box records its window
 * position, converted to dp, and the click handler reads that stored value as the popup offset.
 * The popup's show and dismiss callbacks flip expandedState, and while it is true the box ignores
 * clicks. A chosen item's value goes to onSelectedChange.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.LocalModalDialogManager
import com.jetbrains.toolbox.ui.window.showListPopup
import org.jetbrains.crystal.ISelectItem
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.theme.LocalMenuStyle

/**
 * A selector with popup that displays a list of items.
 *
 * @param items The list of items to display.
 * @param onSelectedChange The callback to call when an item is selected.
 * @param anchor The anchor composable that triggers the popup.
 * */
@Composable
fun <T> SelectorWithPopup(
    items: List<ISelectItem<T>>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = null,
    maxHeight: Dp = Dp.Unspecified,
    onSelectedChange: (T) -> Unit,
    anchor: @Composable () -> Unit,
) {
    // Remembered so press and hover state persists across recompositions and drives
    // anchorIndication.
    val myInteractionSource = remember { MutableInteractionSource() }
    // Window-relative dp position of the anchor's bottom-left corner, written on layout and read
    // when clicked; it stays (0, 0) until the first layout pass.
    var popupInnerPosition by remember { mutableStateOf(DpOffset(0.dp, 0.dp)) }
    val localDensity = LocalDensity.current
    val modalDialogManager = LocalModalDialogManager.current
    val menuStyle = LocalMenuStyle.current
    // Color and corner radius are resolved during composition so the click handler, which runs
    // outside composition, can use them.
    val menuBackgroundColor = menuStyle.backgroundColor.current
    val cornerRadius = menuStyle.cornerRadius


    // The key handler returns true only for Enter key-downs, consuming them before clickable
    // handles keys; every other key event passes through.
    Box(
        modifier = modifier
            // Swallow Enter key-down events
            .onPreviewKeyEvent { it.type == KeyEventType.KeyDown && it.key.nativeKeyCode == Key.Enter.nativeKeyCode }
            .clickable(
                interactionSource = myInteractionSource,
                indication = anchorIndication,
                enabled = enabled && !expandedState.value,
                role = Role.Button,
                onClick = {
                    modalDialogManager.showListPopup(
                        items = items,
                        modifier = Modifier.background(menuBackgroundColor, RoundedCornerShape(cornerRadius)),
                        offset = popupInnerPosition,
                        maxHeight = maxHeight,
                        onDismissRequest = { expandedState.value = false },
                        onShowRequest = { expandedState.value = true },
                        onItemSelected = { onSelectedChange(it) }
                    )
                }
            )
            .onGloballyPositioned { coordinates ->
                // Popup is placed right below the anchor
                popupInnerPosition = with(localDensity) {
                    // Example: an anchor at window (100px, 40px) with a height of 30px gives (100,
                    // 70)px, which at density 2 becomes DpOffset(50dp, 35dp).
                    val topLeft = coordinates.positionInWindow()
                    val offset = Offset(topLeft.x, topLeft.y + coordinates.size.height)

                    DpOffset(offset.x.toDp(), offset.y.toDp())
                }
            }.cursor(PointerIcon.Hand, enabled),
        contentAlignment = Alignment.Center
    ) {
        // The row keeps the anchor content start-aligned and top-aligned inside the centered box.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // When disabled, the anchor is dimmed to 0.5 alpha; when enabled, it inherits the
            // surrounding alpha unchanged.
            CompositionLocalProvider(
                LocalContentAlpha provides if (enabled) LocalContentAlpha.current else 0.5f,
            ) {
                anchor()
            }
        }
    }
}
