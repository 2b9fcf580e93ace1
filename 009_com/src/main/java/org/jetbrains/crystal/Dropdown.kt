/*
 * Builds a click-to-open dropdown menu. The anchor toggles a shared expanded flag, and a Material
 * DropdownMenu shows the item list while that flag is true. Items render as clickable rows, or as
 * dividers for Delimiter entries, optionally wrapped in a tooltip. They sit inside a custom Layout
 * that adds a hover-revealed vertical scrollbar when a max height is given. Picking an item and
 * dismissing the menu both go through one close callback, so onClose runs in either case, and a
 * blocking overlay's displayed flag mirrors the expanded flag.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalLayoutDirection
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
import org.jetbrains.crystal.decorations.ItemIndication
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollbar
import org.jetbrains.crystal.layout.DefaultScrollbarPaddings as defaultScrollbarPaddings

/**
 * Dropdown's own maxHeight default is Dp.Unspecified, so this cap (and the scrollbar it brings)
 * applies only when a caller passes it in.
 */
val DefaultDropdownMenuMaxHeight = 320.dp

/**
 * Used both inside item rows and as the vertical spacing around delimiters, so dividers keep the
 * same rhythm as items.
 */
private val DefaultDropdownItemPadding = PaddingValues(horizontal = 2.unit, vertical = 1.unit)

private val MenuItemIndication = ItemIndication(MENU_HOVER_BACKGROUND)

@Composable
private fun ItemContent(item: DropdownItem, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    // A row accepts clicks only when the item is both enabled and clickable; otherwise it still
    // renders but ignores clicks.
    val enabled = item.enabled && item.clickable
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            role = Role.Button
            item.accessibleContent?.let { text = AnnotatedString(it) }
        }.clickable(source, MenuItemIndication, enabled, onClick = onClick).fillMaxWidth()
            .sizeIn(minWidth = 160.dp, minHeight = 4.unit, maxWidth = 280.dp)
            .cursor(PointerIcon.Hand, item.clickable).padding(
            DefaultDropdownItemPadding
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // clickable is checked before readOnly, so a clickable read-only item renders at 1f.
        // enabled plays no part here, so a clickable but disabled item is also drawn at full
        // alpha.
        val alphaObject = when {
            item.clickable -> 1f
            item.readOnly -> 0.74f
            else -> 0.38f
        }
        CompositionLocalProvider(
            LocalContentAlpha provides alphaObject,
            LocalTextStyle provides MaterialTheme.typography.body1
        ) {
            item.content(false)
        }
    }
}

@Composable
private fun Item(item: DropdownItem, onClick: () -> Unit) {
    val tooltip = item.tooltip
    // Without a tooltip the row is composed directly, skipping the TooltipArea wrapper.
    if (tooltip == null) {
        ItemContent(item, onClick)
    } else {
        TooltipArea(tooltip) {
            ItemContent(item, onClick)
        }
    }
}

/**
 * drawn divider between dropdown section
 */
@Composable
private fun DelimiterItem() {
    // Zero horizontal padding lets the divider span the full menu width, while vertical padding
    // matches an item's.
    Divider(
        Modifier.padding(
            start = 0.unit,
            top = DefaultDropdownItemPadding.calculateTopPadding(),
            end = 0.unit,
            bottom = DefaultDropdownItemPadding.calculateBottomPadding()
        ),
        color = DIVIDER_COLOR.current
    )
}

@Composable
private fun DropdownContent(items: List<DropdownItem>, onItemClick: (DropdownItem) -> Unit) {
    for (item in items) {
        // Delimiter entries only draw a divider and never reach onItemClick.
        if (item is Delimiter) {
            DelimiterItem()
        } else {
            Item(item) {
                // Guards the callback so items that are not clickable never report a selection.
                if (item.clickable) {
                    onItemClick(item)
                }
            }
        }
    }
}

/**
 * Creates dropdown content to populate inside [DropdownMenu].
 * The content is scrollable if its height exceeds [maxHeight].
 * Scroll bar is shown at the right side of menu when [maxHeight] is specified.
 */
@Composable
private fun ScrollableDropdownContent(
    maxHeight: Dp,
    items: List<DropdownItem>,
    modifier: Modifier = Modifier,
    onItemClick: (DropdownItem) -> Unit
) {
    // The same scroll state drives both the column's scrolling and the scrollbar adapter, keeping
    // the knob in sync with the content.
    val scroll = rememberScrollState()
    val scrollbarAdapter = rememberScrollbarAdapter(scroll)
    // Set true while the pointer hovers the height-capped menu, and used as the scrollbar's
    // visibility, so the bar appears only on hover.
    var isDragged by remember { mutableStateOf(false) }
    // With an unspecified maxHeight there is no height cap and no hover tracking, so the content
    // grows to its full height.
    val maxHeightModifier = if (maxHeight.isSpecified) {
        Modifier.requiredHeightIn(max = maxHeight)
            .hoverable({ isDragged = true }, { isDragged = false })
    } else Modifier

    // Child order matters to the measure block: index 0 is the column, and index 1 is the
    // scrollbar, which exists only when maxHeight is specified.
    Layout(
        content = {
            val layoutDirection = LocalLayoutDirection.current
            Column(
                if (maxHeight.isSpecified) modifier.fillMaxWidth().verticalScroll(scroll) else modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { DropdownContent(items, onItemClick) }

            if (maxHeight.isSpecified) {
                // Only the horizontal parts of the default scrollbar paddings are kept, resolved
                // for the current layout direction so start and end flip in RTL.
                VerticalScrollbar(
                    adapter = scrollbarAdapter,
                    isVisible = isDragged,
                    knobAlpha = 0.4f,
                    paddings = defaultScrollbarPaddings.run {
                        PaddingValues(start = calculateStartPadding(layoutDirection), end = calculateEndPadding(layoutDirection))
                    }
                )
            }

        },
        modifier = maxHeightModifier
    ) { measurables, constraints ->
        val dropdownContent = measurables[0].measure(constraints)
        val scrollbar: Placeable?

        if (maxHeight.isSpecified) {
            // The scrollbar's height is fixed to the column's measured height, so its track spans
            // exactly the visible content.
            scrollbar = measurables[1].measure(
                Constraints.fixedHeight(dropdownContent.height)
            )
        } else scrollbar = null

        // The layout takes the column's size alone; the scrollbar overlays the content rather than
        // widening the menu.
        layout(
            width = dropdownContent.width,
            height = dropdownContent.height
        ) {
            dropdownContent.place(0, 0)

            // Aligned to the right edge of the incoming constraints, above the content via zIndex
            // 1. For example, with maxWidth 280 and a scrollbar 8 wide, x = 272.
            scrollbar?.place(
                x = constraints.maxWidth - scrollbar.width,
                y = 0,
                zIndex = 1f
            )
        }
    }
}

/**
 * A platform ready version of DropdownMenu that uses DropdownMenu and UI decorations specific to the platform.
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
    anchorIndication: Indication? = rememberRipple(bounded = false),
    anchor: @Composable () -> Unit
) {
    // May be null, hence the safe calls when updating displayed below.
    val blockingOverlayState = LocalBlockingOverlayState.current

    val interactionSource = remember { MutableInteractionSource() }
    // Shared by outside dismissal and item selection: clears the expanded flag, then calls
    // onClose.
    val onCloseCallback = remember(expandedState, onClose) {
        {
            expandedState.value = false
            onClose()
        }
    }
    // Toggles the flag, so a second click on the anchor closes an open menu and calls onClose
    // rather than onOpen.
    val onClick = remember(expandedState, onOpen, onClose) {
        {
            expandedState.value = !expandedState.value
            if (expandedState.value) onOpen() else onClose()
        }
    }
    // The preview key handler returns false, so every key event passes on unchanged.
    Box(
        modifier = modifier.onPreviewKeyEvent { false }
            .clickable(
                interactionSource = interactionSource,
                indication = anchorIndication,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            ).cursor(PointerIcon.Hand, enabled),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The anchor is dimmed when the dropdown is disabled
            val anchorContentAlpha = if (enabled) LocalContentAlpha.current else ContentAlpha.disabled
            CompositionLocalProvider(
                LocalContentAlpha provides anchorContentAlpha
            ) {
                anchor()
            }
        }

        // Swaps in DropdownElevationOverlay for the menu surface instead of the theme's default
        // elevation overlay.
        CompositionLocalProvider(LocalElevationOverlay provides DropdownElevationOverlay) {
            DropdownMenu(
                expandedState.value,
                onDismissRequest = onCloseCallback,
                modifier = dropdownModifier,
                offset = DpOffset(0.dp, 1.unit),
                content = {
                    ScrollableDropdownContent(maxHeight, items, Modifier) { item ->
                        onItemClick(item)
                        // Runs after onItemClick, so the handler sees the menu still open, and the
                        // menu then closes with onClose called.
                        onCloseCallback()
                    }
                }
            )
        }
    }
    // Keyed on the expanded flag, so each open or close is copied into the overlay's displayed
    // state.
    LaunchedEffect(expandedState.value) {
        blockingOverlayState?.displayed = expandedState.value
    }
    // The Unit key makes this register once; onDispose clears displayed even if the Dropdown
    // leaves composition while the menu is still open.
    DisposableEffect(Unit) {
        onDispose {
            // Ensure to unregister blocker when component is destroyed
            blockingOverlayState?.displayed = false
        }
    }
}
