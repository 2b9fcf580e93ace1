package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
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
 * A stateful Compose Composable implementing an anchored popup-based selector (a button that
 * opens a popup of options, for a user to select from).
 *
 * Instances of this Composable have the following UI structure:
 *
 * - The content passed to the `anchor` parameter is rendered to form the visible
 *   button, where this Composable can be clicked, to open the popup of options.
 * - When the button is clicked, a popup of options is displayed (through the
 *   [com.jetbrains.toolbox.ui.window.showListPopup] operation), anchored to the button's
 *   location, beneath it. This popup is the UI where users actually select one of the available
 *   options.
 *
 * The button can be in one of these states:
 * - Default: the UI for this state is simply the content in `anchor`.
 * - Disabled: when [enabled] == false. The content in `anchor` is rendered with a content alpha
 *   of 0.5, the button cannot be clicked and no hand cursor is shown.
 *
 * @param items [List] of instances of implementations of [org.jetbrains.crystal.ISelectItem]
 * to display as options in the popup list that opens when clicking the button.
 * @param modifier The modifier to apply to this Composable's visible button that is responsible
 * for opening the popup of options.
 * @param enabled Whether the button to click and open the popup of options is enabled, or disabled.
 * @param expandedState State object holding a boolean which indicates whether the popup list
 * of options, is or not, currently open/expanded.
 * @param anchorIndication Indication shown when interacting with the button.
 * @param maxHeight The popup list of options' maximum height as a [Dp].
 * @param onSelectedChange Callback to consume events triggered by user on interacting with the
 * popup of options. These events are typed as instances of [T], the generic type argument of
 * [ISelectItem] of the contents of the [items] passed as parameter to this composable.
 * @param anchor [Composable] content which forms the visible button responsible for opening the
 * popup of options, when clicked.
 */
@Composable
fun <T> SelectorWithPopup(
    items:              List<ISelectItem<T>>,
       modifier:           Modifier = Modifier,
    enabled:            Boolean  = true,
    expandedState:      MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication:   Indication? = null,
    maxHeight:          Dp = Dp.Unspecified,
    onSelectedChange:   (T) -> Unit,
    anchor:             @Composable () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Holds the popup's window position in dp, refreshed on every layout change of the anchor; the
    // zero offset is used only until the first positioning pass.
    var popupInnerPosition by remember { mutableStateOf(DpOffset(0.dp, 0.dp)) }
    // Needed to convert the pixel position from the layout callback into dp.
    val density = LocalDensity.current
    // CompositionLocals can only be read during composition, so the dialog manager and style
    // values are captured here for the onClick lambda, which runs outside composition.
    val modalDialogManager = LocalModalDialogManager.current
    val popupStyle = LocalMenuStyle.current
    // Colours are resolved on each recomposition, so a popup uses the values from the latest
    // composition before the click.
    val popupBackgroundColor = popupStyle.backgroundColor.getCurrent()
    val popupBorderColor = popupStyle.borderColor.getCurrent()
    val popupCornerRadius = RoundedCornerShape(popupStyle.cornerRadius)

    // Clicking is disabled while the popup is open, so a second click cannot stack another popup.
    // The expanded flag changes only through the popup's onShown and onDismissed callbacks.
    Box(
        modifier = modifier
            .onPreviewKeyEvent { false }
            .clickable(
                interactionSource = interactionSource,
                indication = anchorIndication,
                enabled = enabled && !expandedState.value,
                role = Role.Button,
                onClick = {
                    showListPopup(
                        modalDialogManager = modalDialogManager,
                        items = items,
                        modifier = Modifier
                            .border(1.dp, popupBorderColor, popupCornerRadius)
                            .background(color = popupBackgroundColor, shape = popupCornerRadius),
                        position = popupInnerPosition,
                        maxHeight = maxHeight,
                        onDismissed = { expandedState.value = false },
                        onShown = { expandedState.value = true },
                        onSelected = {  (onSelectedChange)(it) }
                    )
                },
            )
            .onGloballyPositioned { coordinates ->
                // The popup is placed right under the anchor: its bottom-left corner in window coordinates
                with(density) {
                    // Bottom-left corner of the anchor in pixels. Example: anchor at (40, 100) px
                    // with height 30 px gives (40, 130) px; at density 2 that becomes
                    // DpOffset(20.dp, 65.dp).
                    val offset = coordinates.positionInWindow() + Offset(0f, coordinates.size.height.toFloat())
                    popupInnerPosition = DpOffset(offset.x.toDp(), offset.y.toDp())
                }
            }
            .cursor(PointerIcon.Hand, enabled),
        contentAlignment = Alignment.Center,
    ) {
        Row {
            // When disabled, the anchor is dimmed to alpha 0.5. When enabled, the inherited alpha
            // is kept unchanged.
            CompositionLocalProvider(LocalContentAlpha provides if (enabled) LocalContentAlpha.current else 0.5f) {
                anchor()
            }
        }
    }
}
