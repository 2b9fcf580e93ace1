/*
 * Builds list-row items for a Compose UI, plus a menu anchor for them. Item lays out one row in a
 * fixed order: either a start spacer or a pre-action box, then an optional icon and gap, then a
 * weighted column with the title row, action and description, and finally an end spacer.
 * ClickableItem wraps Item with click handling, dropping repeated clicks while a resettable flag
 * is set, and it shows the pre-action only while the item is hovered or focused. SmallItem,
 * MiddleItem and LargeItem each call ClickableItem with a fixed size and wrapped title, icon or
 * description slots. ItemMenu pairs an anchor menu with a cursor dropdown, and both share one
 * expanded state.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import kotlin.time.Duration
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.cursor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.size

import androidx.compose.foundation.hoverable
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.components.MoreIcon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.LocalLayoutDirection
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.WithContentColor
/**
 * ClickableItem passes this to rememberResettableState as the delay for its clicked flag, so
 * clicks that arrive while the flag is still set are ignored.
 */
private val PREVENT_DOUBLE_CLICK_TIMEOUT = 500.toDuration(DurationUnit.MILLISECONDS)

val DefaultItemVerticalPadding = 1.unit
private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING

/**
 * Same horizontal padding on both sides and the same vertical padding top and bottom;
 * ClickableItem, SmallItem and LargeItem use it as their default.
 */
val DefaultItemContentPadding = PaddingValues(
    horizontal = DefaultItemHorizontalPadding,
    vertical = DefaultItemVerticalPadding
)
/**
 * Differs from DefaultItemContentPadding only in its larger bottom of 1.25 units; MiddleItem uses
 * it as its default.
 */
private val DefaultMiddleItemContentPadding = PaddingValues(
    start = DefaultItemHorizontalPadding,
    top = DefaultItemVerticalPadding,
    end = DefaultItemHorizontalPadding,
    bottom = 1.25.unit
)
/**
 * Start of 2 units and end of 0.5 unit, with the default vertical padding.
 */
val DefaultGatewayItemContentPadding = PaddingValues(
    start = 2.unit,
    top = DefaultItemVerticalPadding,
    end = 0.5.unit,
    bottom = DefaultItemVerticalPadding
)
/**
 * The same as DefaultGatewayItemContentPadding, except that the end is 1 unit instead of 0.5.
 */
val AvailableToolItemPadding = PaddingValues(
    start = 2.unit,
    top = DefaultItemVerticalPadding,
    end = 1.unit,
    bottom = DefaultItemVerticalPadding
)
/**
 * Gateway start and end combined with the 1.25-unit bottom used by middle items.
 */
val DefaultGatewayMiddleItemContentPadding = PaddingValues(
    start = 2.unit,
    top = DefaultItemVerticalPadding,
    end = 0.5.unit,
    bottom = 1.25.unit
)

private val ItemTitleIconSize = 1.5.unit

// Measures and places the first child at a fixed square size.
@Composable
fun Resizer(size: Dp, content: @Composable () -> Unit) {
    // The policy is keyed on size, so it is rebuilt only when size changes.
    Layout(content = content, measurePolicy = remember(size) {
        MeasurePolicy { measurables, _ ->
            val sizeInPx = size.roundToPx()
            // Fixed constraints ignore whatever the parent offers; for example, 16 dp at density 2
            // measures the child at exactly 32×32 px.
            val constraints = Constraints.fixed(sizeInPx, sizeInPx)
            // Only the first child is measured and placed, and first() throws if content emits
            // nothing, so content must emit at least one child.
            val placeable = measurables.first().measure(constraints)

            // The layout reports the fixed square as its own size, whatever size the child would
            // have wanted.
            layout(constraints.maxWidth, constraints.maxHeight) {
                placeable.place(x = 0, y = 0)
            }
        }
    })
}

/**
 * Turns Item into an interactive row: it adds the hand cursor and clickable only when onClick is
 * given, and keeps indication and interactionSource here instead of passing them on to Item.
 */
@Composable
fun ClickableItem(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    iconTextGap: Dp = 1.5.unit,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Both states come from interactionSource; a caller that passes its own source shares these
    // states with anything else that uses that source.
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    // A flag that is set on an accepted click and reset after PREVENT_DOUBLE_CLICK_TIMEOUT.
    var clickedState by rememberResettableState(
        false, PREVENT_DOUBLE_CLICK_TIMEOUT
    )

    // Without onClick, the modifier is passed through unchanged, so the row shows no hand cursor
    // and no click indication.
    val modifierWithOnClick = if (onClick != null) {
        modifier.cursor(
            PointerIcon.Hand
        ).clickable(
            interactionSource = interactionSource,
            indication = indication,
        ) {
            // Ignore repeated clicks until the clicked state resets
            if (!clickedState) {
                // The flag is set before onClick runs, so any click that comes in before the reset
                // is dropped.
                clickedState = true
                onClick()
            }
        }
    } else {
        modifier
    }
    // When the row is neither focused nor hovered, Item receives null and draws a plain start
    // spacer where the pre-action would be.
    val preActionIfHovered = if (isFocused || isHovered) {
        preAction
    } else {
        null
    }
    Item(
        size = size,
        title = title,
        modifier = modifierWithOnClick,
        contentPadding = contentPadding,
        animateContentSize = animateContentSize,
        iconTextGap = iconTextGap,
        icon = icon,
        preAction = preActionIfHovered,
        action = action,
        description = description,
    )
}

// Private composable helpers that lay out the title and icon slots of the middle and small item variants.

@Composable
private fun RowScope.middleItemTitleRow(title: @Composable RowScope.() -> Unit) {
  // Half a unit of padding above and below the title row.
  Row(modifier = Modifier.padding(vertical = 0.5.unit), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    title()
  }
}

@Composable
private fun middleItemIconBox(icon: @Composable (Dp) -> Unit, size: Dp) {
  // The half-unit top padding lines the icon up with the title row's top padding.
  Box(modifier = Modifier.padding(top = 0.5.unit), contentAlignment = Alignment.TopStart) {
    // The box sets no size; the icon draws itself at size.
    icon(
      size
    )
  }
}

@Composable
private fun RowScope.smallItemTitleRow(title: @Composable RowScope.() -> Unit) {
  // Padding only on top, unlike the middle variant, which pads both top and bottom.
  Row(modifier = Modifier.padding(top = 0.5.unit), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    title()
  }
}

/** A small clickable item: its title row sits half a unit lower, like its icon. */
@Composable
fun SmallItem(
  title: @Composable RowScope.() -> Unit,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
  contentPadding: PaddingValues = DefaultItemContentPadding,
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
) {
  // Fixed to ItemSize.S; every option not listed here keeps ClickableItem's defaults, including
  // animateContentSize, the interaction source and the indication.
  ClickableItem(
    size = ItemSize.S,
    title = { smallItemTitleRow(title) },
    modifier = modifier,
    onClick = onClick,
    contentPadding = contentPadding,
    icon = icon,
    preAction = preAction,
    action = action,
    description = description,
  )
}

@Composable
fun MiddleItem(
    title: @Composable RowScope.() -> Unit,
    size: ItemSize = ItemSize.SM,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultMiddleItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    icon: (@Composable (size: Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(size: Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The size defaults to ItemSize.SM, but the caller may override it.
    ClickableItem(
        size = size,
        title = { middleItemTitleRow(title) },
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        animateContentSize = animateContentSize,
        interactionSource = interactionSource,
        icon = icon?.let { @Composable { s -> middleItemIconBox(it, s) } },
        preAction = preAction,
        action = action,
        description = description
    )
}

/**
 * Shows one set of items in two ways: an anchor menu with a tinted icon and tooltip, and a cursor
 * dropdown that opens while contextExpandedState is true.
 */
@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    anchorModifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean>,
    anchorInteractionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    anchorIndication: Indication? = rememberDefaultIndication(),
    anchorContent: (@Composable (String, Color) -> Unit)? = null,
) {
    // The anchor gets no tooltip while its menu is open.
    val tooltipEnabled = remember { mutableStateOf(true) }
    // Keyed on the callbacks, so the wrappers change when the callbacks do; each wrapper flips
    // tooltipEnabled before calling the caller's callback.
    val openTrigger = remember(onOpen) { { tooltipEnabled.value = false; onOpen() } }
    val closeTrigger = remember(onClose) { { tooltipEnabled.value = true; onClose() } }

    Box {
        // The anchor menu stays disabled while the context menu is expanded.
        Menu(
            items,
            modifier = anchorModifier,
            onOpen = openTrigger,
            onClose = closeTrigger,
            enabled = enabled && !contextExpandedState.value,
            indication = anchorIndication,
        ) {
            // The hover state comes from the hoverable Box below, which emits into
            // anchorInteractionSource.
            val isHovered by anchorInteractionSource.collectIsHoveredAsState()
            val isFocused by anchorInteractionSource.collectIsFocusedAsState()
            // Disabled wins over hover and focus.
            val tint = when {
                !enabled -> CrystalPalette.General.tertiaryIcon.current
                isHovered || isFocused -> CrystalPalette.General.primaryIcon.current
                else -> CrystalPalette.General.secondaryIcon.current
            }
            // The tooltip is null while the item is disabled or the anchor menu is open, but
            // MoreIcon still receives the full tooltip as accessibleContent.
            val shownTooltip = tooltip.takeIf { enabled && tooltipEnabled.value }
            Box(Modifier.hoverable(anchorInteractionSource)) {
                when (anchorContent) {
                    // With no anchorContent the default MoreIcon is drawn; custom content instead
                    // gets the raw tooltip and tint and is wrapped in a TooltipArea.
                    null -> MoreIcon(shownTooltip, accessibleContent = tooltip, tint = tint)
                    else -> TooltipArea(text = shownTooltip) { anchorContent(tooltip, tint) }
                }
            }
        }

        // The dropdown is shown only when enabled and the shared state is true; dismissing it
        // writes false back to that state.
        CursorDropdownMenu(
            enabled && contextExpandedState.value,
            remember(contextExpandedState) { { contextExpandedState.value = false } },
        ) {
            // Receives the raw onOpen and onClose rather than the wrappers, so the context menu
            // never changes tooltipEnabled. Its anchor content is empty.
            Menu(items, onOpen = onOpen, onClose = onClose, expandedState = contextExpandedState, indication = null) {}
        }
    }
}

@Composable
fun LargeItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    // The box is iconSize wide and 1 unit taller than iconSize, with the icon centred. For a
    // 3-unit icon the box is 3×4 units, so the icon sits half a unit below the top.
    val centeredIcon = if (icon != null) {
        @Composable { iconSize: Dp ->
            Box(Modifier.requiredSize(iconSize, iconSize + 1.unit), contentAlignment = Alignment.Center) {
                icon.invoke(iconSize)
            }
        }
    } else null
    // Puts 0.75 unit of space between the title row and the description.
    val centeredDescription: (@Composable ColumnScope.() -> Unit)? = if (description != null) {
        {
            Spacer(Modifier.height(0.75.unit))
            description()
        }
    } else null

    // The size is fixed to ItemSize.L, and unlike SmallItem and MiddleItem, this passes indication
    // through.
    ClickableItem(
        size = ItemSize.L,
        title = title,
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        animateContentSize = animateContentSize,
        interactionSource = interactionSource,
        indication = indication,
        icon = centeredIcon,
        preAction = preAction,
        action = action,
        description = centeredDescription
    )
}

/**
 * Used only when Item is called directly; ClickableItem always passes its own contentPadding.
 */
private val DefaultItemRowPadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 0.5.unit)

/**
 * An item row: an optional pre-action or icon in front, a title row with an optional action,
 * and an optional description below the title.
 */
@Composable
public fun Item(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemRowPadding,
    animateContentSize: Boolean = false,
    iconTextGap: Dp = 1.5.unit,
    icon: @Composable ((Dp) -> Unit)? = null,
    preAction: @Composable (BoxScope.(Dp) -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null
) {
    // Only the top and bottom padding are applied as a modifier; the start and end padding become
    // children inside the row, so a pre-action can take the start area.
    Row(
        modifier
            .fillMaxWidth()
            .padding(
                top = contentPadding.calculateTopPadding(),
                bottom = contentPadding.calculateBottomPadding()
            )
            .then(if (animateContentSize) Modifier.animateContentSize(animationSpec = fastTween()) else Modifier),
        verticalAlignment = Alignment.Top
    ) {
        // The start and end padding are resolved for the current layout direction, so they swap
        // sides in right-to-left layouts.
        val layoutDirection = LocalLayoutDirection.current
        val startPadding = contentPadding.calculateStartPadding(layoutDirection)
        val endPadding = contentPadding.calculateEndPadding(layoutDirection)

        if (preAction != null) {
            // A square whose side equals the start padding, centred vertically, with the
            // pre-action given that side as its size; for a 2-unit start padding the box is 2×2
            // units. requiredSize keeps that size even under tighter constraints.
            Box(
                Modifier.requiredSize(startPadding).align(Alignment.CenterVertically),
                contentAlignment = Alignment.Center
            ) {
                preAction.invoke(this, startPadding)
            }
        } else {
            HSpacer(startPadding)
        }

        icon?.let {
            // The icon draws at the size taken from ItemSize, and the gap is added only when an
            // icon is present.
            it.invoke(size.iconSize)
            HSpacer(iconTextGap)
        }

        // The weight gives the column all the width left between the icon and the end spacer.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title row has a minimum height of 3 units, and 1 unit of space sits between the
            // title and the action.
            SpacedRow(
                1.unit,
                Modifier.heightIn(min = 3.unit),
            ) {
                // The title takes the width the action leaves, so a title that fills its width
                // does not push the action out of the row.
                Row(Modifier.weight(1f)) { title() }
                action?.invoke(this)
            }
            if (description != null) {
                // The description is drawn in the secondary text colour with the body2 text style.
                WithContentColor(
                    CrystalPalette.General.secondaryText,
                    LocalTextStyle provides MaterialTheme.typography.body2
                ) {
                    description()
                }
            }
        }
        // The end padding closes the row on the end side, mirroring the start spacer or pre-action
        // box.
        HSpacer(endPadding)
    }
}
