/*
 * Builds a clickable anchor that opens a material DropdownMenu listing DropdownItems, with
 * separators, per-item tooltips and an optional height cap that adds a hover-revealed scrollbar.
 * Dropdown owns expandedState. An anchor click sets it and calls onOpen. Dismissal goes through
 * handleClose, which clears it and calls onClose. Choosing an item clears it and calls
 * onItemClick. DropdownContent walks the items, turning each Delimiter into a divider and every
 * other item into an Item, which wraps ItemContent in a TooltipArea when needed.
 * ScrollableDropdownContent lays out the item column and the scrollbar with its own measure
 * policy.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.rememberItemIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollbar
import org.jetbrains.crystal.layout.DefaultScrollbarPadding as defaultScrollbarPadding
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * The default height cap for callers. Dropdown itself defaults to Dp.Unspecified, which means no
 * cap and no scrolling.
 */
val DefaultDropdownMenuMaxHeight = 320.dp

@Composable
private fun ItemContent(item: DropdownItem, onClick: () -> Unit) {
    // The menu style supplies item padding, normal and unsafe indications, and the unsafe text
    // color.
    val menuStyle = LocalMenuStyle.current
    // Descendants are merged so that the item reads as one button. accessibleContent, when set,
    // replaces the merged text.
    val modifier = Modifier
        .semantics(mergeDescendants = true) {
            role = Role.Button
            item.accessibleContent?.let { text = AnnotatedString(it) }
        }
        .let { item.testTag?.let { tag -> it.testTag(tag) } ?: it }
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = if (item.unsafe) menuStyle.unsafeIndication else menuStyle.indication,
            enabled = item.enabled && item.clickable,
            onClick = onClick
        )
        .fillMaxWidth()
        .sizeIn(
            minWidth = 160.dp,
            minHeight = 4.unit,
            maxWidth = 280.dp
        )
        .cursor(PointerIcon.Hand, item.clickable)
    // Padding is applied inside the size bounds, so the 160–280 dp width and 4-unit minimum height
    // include it.
    Row(
        modifier = modifier.padding(menuStyle.itemPaddingValues),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clickability is checked first, so a clickable item is drawn at full alpha even when it
        // is also readOnly; a non-clickable item gets 0.74 if readOnly and 0.5 otherwise.
        CompositionLocalProvider(
            LocalContentAlpha provides when {
                item.clickable -> 1f
                item.readOnly -> 0.74f
                else -> 0.5f
            },
            LocalTextStyle provides MaterialTheme.typography.body1,
            LocalContentColor provides if (item.unsafe) menuStyle.unsafeColor.current else LocalContentColor.current,
        ) {
            item.content(false)
        }
    }
}

@Composable
fun Item(item: DropdownItem, onClick: () -> Unit) {
    // Copied to a local so that the null check smart-casts it.
    val tooltip = item.tooltip
    // The item is wrapped in a TooltipArea only when it has a tooltip.
    if (tooltip != null) {
        TooltipArea(tooltip) {
            ItemContent(item, onClick)
        }
    } else {
        ItemContent(item, onClick)
    }
}

@Composable
private fun DelimiterItem() {
    Divider(
        modifier = Modifier.padding(LocalMenuStyle.current.delimiterPaddingValues),
        color = LocalMenuStyle.current.delimiterColor.current
    )
}

@Composable
internal fun DropdownContent(items: List<DropdownItem>, onItemClick: (DropdownItem) -> Unit) {
    // Items keep their list order; the Delimiter check comes first, so a Delimiter is never drawn
    // as a clickable item.
    items.forEach { item ->
        if (item is Delimiter) {
            DelimiterItem()
        } else {
            // The click reaches onItemClick only for clickable items.
            Item(
                item = item,
                onClick = { if (item.clickable) onItemClick(item) }
            )
        }
    }
}

@Composable
fun ScrollableDropdownContent(
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val scrollState = rememberScrollState()
    val scrollbarAdapter = rememberScrollbarAdapter(scrollState)
    // The scrollbar starts hidden until the pointer enters the capped menu.
    var isScrollbarVisible by remember { mutableStateOf(false) }

    val hoverModifier = if (maxHeight.isSpecified) {
        // The height is capped at maxHeight, and the scrollbar is shown only while the pointer is
        // over the menu.
        Modifier
            .requiredHeightIn(max = maxHeight)
            .hoverable(
                onEnter = {
                    isScrollbarVisible = true
                },
                onExit = {
                    isScrollbarVisible = false
                }
            )
    } else {
        // Without a cap there is no hover tracking, and the scrollbar is never composed.
        Modifier
    }

    val measurePolicy = remember(maxHeight) {
        // Slot 0 is always the Column; slot 1, the scrollbar, is composed only when maxHeight is
        // specified, so it is measured only then. The policy is keyed on maxHeight because that
        // branch depends on it.
        MeasurePolicy { measurables, constraints ->
            val contentPlaceable = measurables[0].measure(constraints)

            val scrollbarPlaceable = if (maxHeight.isSpecified) {
                // The fixed-height constraint overrides the scrollbar's own height(maxHeight), so
                // the bar is exactly as tall as the visible content.
                measurables[1].measure(
                    Constraints.fixedHeight(contentPlaceable.height)
                )
            } else {
                null
            }

            // The layout takes the content's size. The content fills the width, so placing the bar
            // at maxWidth minus its width puts it on the right edge.
            layout(contentPlaceable.width, contentPlaceable.height) {
                contentPlaceable.place(0, 0, 0f)
                // The scrollbar sits above the content at the right edge.
                scrollbarPlaceable?.place(
                    x = constraints.maxWidth - scrollbarPlaceable.width,
                    y = 0,
                    zIndex = 1f
                )
            }
        }
    }
    // The order of the content matters: the Column must be emitted first and the scrollbar second,
    // to match measurables[0] and measurables[1] in the policy.
    Layout(
        content = {
            val layoutDirection = LocalLayoutDirection.current
            Column(
                modifier = if (maxHeight.isSpecified) {
                    // Scrolling is added only when capped; an uncapped column grows to its full
                    // height.
                    modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                } else {
                    modifier.fillMaxWidth()
                }
            ) {
                content()
            }
            if (maxHeight.isSpecified) {
                VerticalScrollbar(
                    isScrollbarVisible,
                    scrollbarAdapter,
                    Modifier.height(maxHeight),
                    0f,
                    0.4f,
                    defaultScrollbarPadding.let {
                        // Only the horizontal padding is kept, resolved for the current layout
                        // direction, so the bar runs the full content height.
                        PaddingValues(
                            start = it.calculateStartPadding(layoutDirection),
                            end = it.calculateEndPadding(layoutDirection),
                        )
                    }
                )
            }
        },
        modifier = hoverModifier,
        measurePolicy = measurePolicy
    )
}

/**
 * The anchor toggles the menu open; the menu's height is capped at maxHeight only when maxHeight
 * is specified. Callers may pass their own expandedState to observe or drive the open state from
 * outside.
 */
@Composable
fun Dropdown(
    items: List<DropdownItem>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    onItemClick: (DropdownItem) -> Unit = {},
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberItemIndication(),
    anchor: @Composable () -> Unit,
) {
    val menuStyle = LocalMenuStyle.current
    val focusManager = LocalFocusManager.current
    val dropdownShape = RoundedCornerShape(menuStyle.cornerRadius)
    // Shared by the anchor's clickable only, so the anchor indication reacts to its own presses.
    val interactionSource = remember { MutableInteractionSource() }

    // Keyed on the state and onClose so that a new onClose lambda replaces the captured one.
    val handleClose = remember(expandedState, onClose) {
        {
            // The state is cleared before onClose runs, so onClose sees the menu as closed.
            expandedState.value = false
            onClose()
        }
    }

    // The preview key handler returns false, so it never consumes key events.
    Box(
        modifier = modifier
            .onPreviewKeyEvent { false }
            .clickable(
                interactionSource = interactionSource,
                indication = anchorIndication,
                enabled = enabled && !expandedState.value,
                role = Role.Button,
                onClick = remember(expandedState, onOpen, onClose) {
                    {
                        // Because the click is enabled only while the menu is closed, this toggle
                        // opens the menu and calls onOpen; closing goes through handleClose or
                        // item selection.
                        expandedState.value = !expandedState.value
                        if (expandedState.value) onOpen() else onClose()
                    }
                }
            )
            .cursor(PointerIcon.Hand, enabled),
        contentAlignment = Alignment.Center
    ) {
        // The anchor is drawn at half alpha when disabled, matching Checkbox.
        Row(verticalAlignment = Alignment.Top) {
            CompositionLocalProvider(
                LocalContentAlpha provides if (enabled) LocalContentAlpha.current else 0.5f
            ) {
                anchor()
            }
        }
        // Sets the menu content color and the elevation overlay for everything inside the popup.
        WithContentColor(
            menuStyle.contentColor, LocalElevationOverlay provides DropdownElevationOverlay
        ) {
            // The menu opens dropdownMenuInset below the anchor, with the style's background
            // clipped to rounded corners.
            DropdownMenu(
                expanded = expandedState.value,
                onDismissRequest = handleClose,
                modifier = dropdownModifier.background(
                    menuStyle.backgroundColor.current,
                    dropdownShape
                ),
                offset = DpOffset(0.dp, dropdownMenuInset)
            ) {
                // The preview handler sits above the items, so it sees keys before they do; it is
                // remembered per handleClose, so closing by key follows the same path as a
                // dismissal.
                ScrollableDropdownContent(
                    maxHeight,
                    Modifier
                        .padding(menuStyle.paddingValues)
                        .onPreviewKeyEvent(remember(handleClose) { DropdownKeyHandler(focusManager, handleClose) })
                ) {
                    // Choosing an item collapses the menu by setting the state directly, so
                    // onClose is not called on this path.
                    DropdownContent(items, remember(expandedState, onItemClick) {
                        { item ->
                            expandedState.value = false
                            // The state is cleared before the callback, so onItemClick sees the
                            // menu as closed.
                            onItemClick(item)
                        }
                    })
                }
            }
        }
    }
}
