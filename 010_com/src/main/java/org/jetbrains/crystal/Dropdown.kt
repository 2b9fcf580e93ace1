/*
 * Builds a dropdown menu: a clickable anchor that opens a Material DropdownMenu popup listing
 * DropdownItem rows and dividers. Dropdown keeps the open flag in expandedState, which the caller
 * may hoist, and reports changes through onOpen and onClose. DropdownContent turns the item list
 * into rows, and ScrollableDropdownContent wraps them in a custom Layout. When maxHeight is given,
 * that layout caps the height, scrolls the rows and lays a scrollbar over them that shows while
 * hovered. Colours, paddings, corners and indication are read from LocalMenuStyle during
 * composition.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollbarAdapter2
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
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
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollbar
import org.jetbrains.crystal.layout.DefaultScrollbarPaddings as defaultScrollbarPaddings

/**
 * Public constant; Dropdown's own maxHeight default is Dp.Unspecified, which turns off both the
 * height cap and scrolling.
 */
val DefaultDropdownMenuMaxHeight: Dp = 320.dp

@Composable
private fun ItemContent(item: DropdownItem, onClick: () -> Unit) {
    // Remembered so the indication's press and hover state lives across recompositions of the same
    // row.
    val interactionSource = remember { MutableInteractionSource() }
    // Clicks need both flags, while the hand cursor below depends only on item.clickable.
    val isClickable = item.enabled && item.clickable
    Row(
        modifier = Modifier
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the children's semantics into this one button node.
                role = Role.Button
                // When accessibleContent is non-null it becomes the node's text; otherwise the
                // merged child text is used.
                item.accessibleContent?.apply { text = AnnotatedString(this) }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = LocalMenuStyle.current.indication,
                enabled = isClickable, onClick = onClick
            )
            .fillMaxWidth()
            .sizeIn(
                minWidth = 160.dp,
                minHeight = 4.unit,
                maxWidth = 280.dp
            )
            .cursor(
                PointerIcon.Hand,
                item.clickable
            )
            .padding(LocalMenuStyle.current.itemPaddingValues),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Checked in order, so clickable wins even if readOnly is also set. For example, a
        // read-only item that is not clickable gets 0.74, and an item that is neither gets 0.38.
        val contentAlpha = when {
            item.clickable -> 1f
            item.readOnly -> 0.74f
            else -> 0.38f
        }
        // Every row's content inherits this alpha and the body1 text style unless it overrides
        // them.
        CompositionLocalProvider(
            LocalContentAlpha provides contentAlpha,
            LocalTextStyle provides MaterialTheme.typography.body1,
        ) {
            item.content(false)
        }
    }
}

@Composable
private fun Item(
    item: DropdownItem,
    onClick: () -> Unit
) {
    // TooltipArea returns Unit, not null, so the fallback after the elvis runs only when the item
    // has no tooltip.
    item.tooltip?.let {
        TooltipArea(tooltip = it) {
            ItemContent(item, onClick = onClick)
        }
    } ?: ItemContent(item, onClick)
}

@Composable
private fun DelimiterItem() {
    Divider(
        Modifier.padding(LocalMenuStyle.current.delimiterPaddingValues),
        color = LocalMenuStyle.current.delimiterColor.current
    )
}

@Composable
internal fun DropdownContent(items: List<DropdownItem>, onItemClick: (DropdownItem) -> Unit) {
    // Emits one composable per entry in list order. The result of map is not used.
    items.map { item ->
        if (item is Delimiter) {
            DelimiterItem()
        } else {
            // The callback fires only for clickable items. The row's clickable modifier is also
            // off unless the item is enabled as well.
            Item(item) { if (item.clickable) onItemClick(item) }
        }
    }
}

@Composable
fun ScrollableDropdownContent(
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The scroll state is shared between verticalScroll on the Column and the scrollbar adapter,
    // so the thumb follows the content.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = rememberScrollbarAdapter2(scrollState)
    // Toggled by hover on the whole layout, so the scrollbar is shown only while the pointer is
    // over the menu.
    var isScrollbarVisible by remember { mutableStateOf(false) }
    // With no maxHeight the layout is left uncapped and gets no hover tracking.
    val hoveredModifier = if (maxHeight.isSpecified) {
        Modifier
            .requiredHeightIn(max = maxHeight)
            .hoverable(
                { isScrollbarVisible = true },
                { isScrollbarVisible = false }
            )
    } else Modifier
    // Keyed on maxHeight because the policy captures it to decide whether a second measurable
    // exists.
    val placableMeasurement = remember(maxHeight) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Index 0 is always the Column. Index 1, the scrollbar, is emitted only when
                // maxHeight is specified, which matches the check below.
                val contentPlaceable = measurables[0].measure(constraints)
                val scrollbarPlaceable =
                    if (maxHeight.isSpecified)
                        // The scrollbar is given exactly the content's height. For example, with a
                        // 320dp cap and 500dp of rows, the Column measures at 320dp and so does
                        // the scrollbar.
                        measurables[1].measure(Constraints.fixedHeight(contentPlaceable.height))
                    else null
                return layout(contentPlaceable.width, contentPlaceable.height) {
                    contentPlaceable.place(0, 0)
                    // Aligned to the right edge of the incoming max width, and zIndex 1 draws it
                    // above the rows.
                    scrollbarPlaceable?.place(x = constraints.maxWidth - scrollbarPlaceable.width, y = 0, zIndex = 1f)
                }
            }
        }
    }
    Layout(
        content = {
            val direction = LocalLayoutDirection.current
            Column(
                modifier = modifier
                    .fillMaxWidth()
                    .let {
                        // Scrolling is added only when the height is capped.
                        if (maxHeight.isSpecified) it.verticalScroll(scrollState) else it
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                content()
            }
            if (maxHeight.isSpecified) {
                // The start and end paddings are resolved for the current layout direction so that
                // RTL menus mirror correctly.
                VerticalScrollbar(
                    isScrollbarVisible,
                    scrollbarAdapter,
                    minimizingThickness = 0.4f.dp,
                    paddingValues = PaddingValues(
                        start = defaultScrollbarPaddings.calculateStartPadding(direction),
                        end = defaultScrollbarPaddings.calculateEndPadding(direction)
                    )
                )
            }
        },
        modifier = hoveredModifier,
        measurePolicy = placableMeasurement
    )
}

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
    anchor: @Composable () -> Unit,
) {
    // Read once per composition; the popup content below uses this captured style.
    val menuStyle = LocalMenuStyle.current
    val anchorInteractionSource = remember { MutableInteractionSource() }
    // Shared by outside taps and Escape. It clears the flag before notifying the caller.
    val onDismiss: () -> Unit = {
        expandedState.value = false
        onClose()
    }
    // The anchor's clickable is disabled while the menu is open, so in practice a click only opens
    // it. Closing goes through onDismiss or item selection.
    Box(
        modifier = modifier
            .onPreviewKeyEvent { false }
            .clickable(
                interactionSource = anchorInteractionSource,
                indication = anchorIndication,
                enabled = enabled && !expandedState.value,
                role = Role.Button,
                onClick = {
                    expandedState.value = !expandedState.value
                    if (expandedState.value) onOpen() else onClose()
                }
            )
            .cursor(PointerIcon.Hand, enabled),
        contentAlignment = Alignment.Center
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // A disabled anchor is dimmed to ContentAlpha.disabled; an enabled one keeps the
            // inherited alpha.
            val contentAlpha = when {
                enabled -> LocalContentAlpha.current
                else -> ContentAlpha.disabled
            }
            CompositionLocalProvider(LocalContentAlpha provides contentAlpha) {
                anchor()
            }
        }
        // Provided around DropdownMenu so the popup's content colour and elevation overlay come
        // from the menu style rather than from the surroundings.
        CompositionLocalProvider(
            LocalContentColor provides menuStyle.contentColor.current,
            LocalElevationOverlay provides DropdownElevationOverlay
        ) {
            val expanded = expandedState.value
            // The menu background is painted with the style's rounded shape on the caller's
            // dropdownModifier, and the popup is offset down by one unit from the anchor.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = onDismiss,
                modifier = dropdownModifier.background(
                    color = menuStyle.backgroundColor.current,
                    shape = RoundedCornerShape(menuStyle.cornerRadius)
                ),
                offset = DpOffset(0.dp, 1.unit)
            ) {
                ScrollableDropdownContent(
                    maxHeight,
                    modifier = Modifier
                        .padding(menuStyle.paddingValues)
                        .onPreviewKeyEvent {
                            // Escape closes the menu
                            if (it.key == Key.Escape) {
                                // Returning true consumes Escape so it does not reach other
                                // handlers.
                                onDismiss()
                                true
                            } else false
                        }
                ) {
                    // Selecting an item closes the menu directly rather than through onDismiss, so
                    // onClose is not called in this path; only onItemClick is.
                    DropdownContent(items) { item ->
                        expandedState.value = false
                        onItemClick(item)
                    }
                }
            }
        }
    }
}
