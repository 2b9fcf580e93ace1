/*
 * Builds list rows and their helpers. Item turns a PaddingValues into a start slot for a
 * pre-action, an optional icon, a weighted column holding the title, action and description, and
 * an end spacer. ClickableItem adds a guard against double clicks and shows the pre-action only on
 * focus or hover. The sized variants adjust spacing and then delegate to ClickableItem. ItemMenu
 * pairs an anchored dropdown with a cursor context menu whose state the caller owns. ItemTitle,
 * getTitleIconContent and Resizer together place a fixed-size icon inline in title text through
 * the shared id titleIcon.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.components.MoreIcon

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Span during which ClickableItem ignores further clicks after one has been handled; it is passed
 * as the timeout to rememberResettableState.
 */
private val PREVENT_DOUBLE_CLICK_TIMEOUT = 500.toDuration(DurationUnit.MILLISECONDS)

private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING
val DefaultItemVerticalPadding = 1.unit

/**
 * Item applies only the top and bottom of this padding to its row; start and end become the widths
 * of the pre-action slot and the trailing spacer.
 */
val DefaultItemContentPadding = PaddingValues(horizontal = DefaultItemHorizontalPadding, vertical = DefaultItemVerticalPadding)
/**
 * Used by MiddleItem; same as the default except for a 1.25.unit bottom instead of
 * DefaultItemVerticalPadding.
 */
private val DefaultMiddleItemContentPadding = PaddingValues(
    start = DefaultItemHorizontalPadding, top = DefaultItemVerticalPadding,
    end = DefaultItemHorizontalPadding, bottom = 1.25.unit
)

/**
 * The 2.unit start sets both sides of the square pre-action box in Item, and the 0.5.unit end
 * narrows the trailing spacer.
 */
val DefaultGatewayItemContentPadding = PaddingValues(
    start = 2.unit, top = DefaultItemVerticalPadding,
    end = 0.5.unit, bottom = DefaultItemVerticalPadding
)

/**
 * Same start and end as DefaultGatewayItemContentPadding, with the larger 1.25.unit bottom of the
 * middle padding.
 */
val DefaultGatewayMiddleItemContentPadding = PaddingValues(
    start = 2.unit, top = DefaultItemVerticalPadding,
    end = 0.5.unit, bottom = 1.25.unit
)

/**
 * Layout that wraps its content into a fixed-size container.
 *
 * It always measures the content with fixed size constraints (exact value for the given size),
 * and overrides the container size accordingly.
 */
@Composable
fun Resizer(
    size: Dp,
    content: @Composable () -> Unit,
) {
    // The incoming constraints are ignored, and only the first child is measured and placed; empty
    // content makes first() throw NoSuchElementException. With size 24.dp at density 2, sizePx is
    // 48, the child is measured at exactly 48 by 48 px and the layout reports 48 by 48.
    Layout(content = content) { measurables, constraints ->
        val sizePx = size.roundToPx()
        // Shadows the Dp parameter; from here on size is the fixed Constraints, so maxWidth and
        // maxHeight both equal sizePx.
        val size = Constraints.fixed(sizePx, sizePx)
        val item = measurables.first()
        val placeable = item.measure(size)

        layout(size.maxWidth, size.maxHeight) {
            placeable.place(0, 0)
        }
    }
}

/**
 * Lays out one row whose whole size change animates with fastTween, so adding or removing a
 * description or action resizes smoothly instead of jumping.
 */
@Composable
fun Item(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    // Only the vertical parts of contentPadding go on this modifier; the start and end are
    // resolved below against the layout direction, so they swap in right-to-left layouts.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding())
            .animateContentSize(animationSpec = fastTween()),

        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
    ) {

        /*
        *   +--+ +--+--------------------------------------+ +--+
        *   |P | |C |                                      | |C |
        *   |R | |O |                                      | |O |
        *   |E | |N |                                      | |N |
        *   |-------------------------------------------------P |
        *   |A | |T |                                      | |A |
        *   |C | |E |                                      | |C |
        *   |T | |N |                                      | |T |
        *   |I | |T |                                      | |I |
        *   |O | |  |                                      | |O |
        *   |N | |  |                                      | |N |
        *   +--+ +--+--------------------------------------+ +--+
        * */

        val direction = LocalLayoutDirection.current
        val startPadding = contentPadding.calculateStartPadding(direction)
        val endPadding = contentPadding.calculateEndPadding(direction)

        // pre-action
        if (preAction == null) {
            // A spacer of the same start width keeps the icon and title at the same horizontal
            // position as when the pre-action box is present.
            Spacer(Modifier.width(startPadding))
        } else {
            // requiredSize makes a square of side startPadding whatever the parent allows; the
            // pre-action receives that same Dp so it can size itself to the slot.
            Box(
                Modifier
                    .requiredSize(startPadding)
                    .align(Alignment.CenterVertically),

                contentAlignment = Alignment.Center
            ) {
                preAction.invoke(this, startPadding)
            }
        }

        // content
        if (icon != null) {
            // The icon is drawn at the iconSize of the given ItemSize, followed by a fixed
            // 1.5.unit gap before the title column.
            icon.invoke(size.iconSize)
            Spacer(Modifier.width(1.5.unit))
        }

        // weight(1f) gives the column all the width left after the start slot, the icon and the
        // end spacer.
        Column(
            modifier = Modifier.weight(1f),

            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // The title and action share this container with 1.unit between them and a minimum
            // height of 3.unit.
            HorizontalZebra(horizontalArrangement = 1.unit, modifier = Modifier.heightIn(min = 3.unit)) {

                // The title row takes the remaining width and joins baseline alignment, so an
                // action wrapped in alignedByBaseline lines up with the title text; h3 is provided
                // as the default text style for the title.
                Row(Modifier.weight(1f).alignByBaseline(), Arrangement.Start, Alignment.Top) {
                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h3) {
                        title()
                    }
                }

                if (action != null) {
                    alignedByBaseline {
                        action.invoke(this)
                    }
                }

            }

            if (description != null) {
                // The description reads the secondary text color and the body2 style from the
                // provided locals.
                WithContentColor(
                    CrystalPalette.General.secondaryText,
                    LocalTextStyle provides MaterialTheme.typography.body2
                ) {
                    description()
                }
            }
        }

        // post-content
        Spacer(Modifier.width(endPadding))
    }
}

/**
 * When onClick is null, no clickable is attached, so this code emits nothing into
 * interactionSource. The pre-action then stays hidden unless the caller's own modifier uses the
 * same source.
 */
@Composable
fun ClickableItem(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    val focused by interactionSource.collectIsFocusedAsState()
    val hovered by interactionSource.collectIsHoveredAsState()
    // A flag shared between clicks: it is set after a handled click and handed to
    // rememberResettableState with PREVENT_DOUBLE_CLICK_TIMEOUT as its timeout.
    val clicked = rememberResettableState(false, timeout = PREVENT_DOUBLE_CLICK_TIMEOUT)

    // The hand cursor and the click handling are added only when there is a handler.
    val itemModifier = when (onClick) {
        null -> modifier
        else -> modifier
            .cursor(PointerIcon.Hand)
            .clickable(
                onClick = remember(clicked, onClick) {
                    {
                        // A click that arrives while the flag is set is dropped, so a quick double
                        // click calls onClick once. Keying remember on clicked and onClick
                        // rebuilds the handler when a new lambda is passed.
                        if (!clicked.value) {
                            onClick()
                            clicked.value = true
                        }
                    }
                },
                interactionSource = interactionSource,
                indication = indication,
            )
    }

    // Passing null makes Item draw a spacer of equal width, so the row does not shift when hover
    // or focus toggles the pre-action.
    Item(
        size, title, itemModifier, contentPadding, icon,
        if (focused || hovered) preAction else null,
        action, description
    )
}

/**
 * Fixed to ItemSize.L, with the default interaction source and indication of ClickableItem.
 */
@Composable
fun LargeItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    val centeredIcon = if (icon != null) {
        // The icon is centered in a box one unit taller than its width, which adds half a unit
        // above and below it.
        @Composable { iconSize: Dp ->
            Box(Modifier.requiredSize(iconSize, iconSize + 1.unit), contentAlignment = Alignment.Center) {
                icon.invoke(iconSize)
            }
        }
    } else null
    val centeredDescription: (@Composable ColumnScope.() -> Unit)? = if (description != null) {
        {
            // Adds 0.75.unit between the title row and the description.
            Spacer(Modifier.height(0.75.unit))
            description()
        }
    } else null

    ClickableItem(
        size = ItemSize.L,
        title = title,
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        icon = centeredIcon,
        preAction = preAction,
        action = action,
        description = centeredDescription
    )
}

/**
 * Defaults to ItemSize.SM and the padding with the larger bottom; of the three sized variants,
 * only this one forwards a caller-supplied interactionSource.
 */
@Composable
fun MiddleItem(
    title: @Composable RowScope.() -> Unit,
    size: ItemSize = ItemSize.SM,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultMiddleItemContentPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    // Half a unit of padding above and below the title.
    val wrappedTitle: @Composable RowScope.() -> Unit = {
        Row(Modifier.padding(vertical = 0.5.unit)) {
            title()
        }
    }

    // The icon is shifted down by the same 0.5.unit as the title's top padding, so both start at
    // the same offset.
    val wrappedIcon: (@Composable (Dp) -> Unit)? = if (icon == null) {
        null
    } else @Composable { it: Dp ->
        Box(Modifier.padding(top = 0.5.unit), contentAlignment = Alignment.TopStart) {
            icon.invoke(it)
        }
    }
    ClickableItem(
        size = size,
        title = wrappedTitle,
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        icon = wrappedIcon,
        preAction = preAction,
        action = action,
        description = description
    )
}

/**
 * Fixed to ItemSize.S; only the title gets a 0.5.unit top padding, and the icon is passed through
 * unchanged.
 */
@Composable
fun SmallItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding
) {
    val wrappedTitle: @Composable RowScope.() -> Unit = {
        Row(Modifier.padding(top = 0.5.unit)) {
            title()
        }
    }
    ClickableItem(
        size = ItemSize.S,
        title = wrappedTitle,
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description
    )
}


/**
 * Serves one list of items through two menus: a dropdown opened from the anchor, and a menu at the
 * cursor that is shown while contextExpandedState is true. The caller owns that state and sets it
 * to open the context menu.
 */
@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean>,
    anchorIndication: Indication = rememberDefaultIndication(),
    anchorContent: (@Composable (String?) -> Unit)? = null
) {
    // Remembered without a key, so this starts as true and is then changed
    // only by the open and close callbacks. Line 404 checks enabled as well.
    val tooltipEnabled = remember { mutableStateOf(true) }

    // Opening the dropdown hides the anchor tooltip and closing it restores the tooltip; keying
    // remember on the callbacks picks up a new onOpen or onClose.
    val onDropdownOpen = remember(onOpen) {
        {
            tooltipEnabled.value = false
            onOpen()
        }
    }
    val onDropdownClose = remember(onClose) {
        {
            tooltipEnabled.value = true
            onClose()
        }
    }
    // Dismissing the cursor menu clears the caller's state.
    val onContextClose = remember(contextExpandedState) {
        {
            contextExpandedState.value = false
        }
    }


    Box(contentAlignment = Alignment.TopStart) {
        // The anchor menu cannot open while the context menu is expanded.
        Menu(
            items = items,
            modifier = modifier,
            onOpen = onDropdownOpen,
            onClose = onDropdownClose,
            enabled = enabled && !contextExpandedState.value,
            anchorIndication = anchorIndication
        ) {
            // The anchor gets the tooltip text only while it is enabled and the dropdown is
            // closed; otherwise it gets null.
            if (enabled && tooltipEnabled.value) {
                val anchorTooltip = tooltip
                when (anchorContent) {
                    null -> MoreIcon(anchorTooltip)
                    else -> anchorContent(anchorTooltip)
                }
            } else {
                when (anchorContent) {
                    null -> MoreIcon(null)
                    else -> anchorContent(null)
                }
            }
        }

        // The nested Menu takes the unwrapped onOpen and onClose, so the context menu never
        // changes tooltipEnabled. Its expanded state is bound to the same contextExpandedState,
        // and it has an empty anchor with no indication.
        CursorDropdownMenu(enabled && contextExpandedState.value, onContextClose) {
            Menu(
                items = items,
                modifier = modifier,
                onOpen = onOpen,
                onClose = onClose,
                expandedState = contextExpandedState,
                anchorIndication = null
            ) {}
        }
    }
}

/**
 * Builds one annotated line from the title, an optional description in a lighter span and an
 * optional inline icon whose content is looked up in the icon map.
 */
@Composable
fun ItemTitle(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    displayIcon: Boolean = false,
    iconDescription: String = " ",
    icon: Map<String, InlineTextContent> = emptyMap()
) {
    val finalTitle = buildAnnotatedString {
        append(title)
        // The description gets a leading space and the body2 style with the secondary color and
        // normal weight. pop ends the span, so the icon appended after it is not styled by it.
        if (description != null) {
            pushStyle(
                MaterialTheme.typography.body2.toSpanStyle().copy(
                    color = CrystalPalette.General.secondaryText.current,
                    fontWeight = FontWeight.Normal
                )
            )
            append(" $description")
            pop()
        }
        if (displayIcon) {
            // Throws IllegalArgumentException when iconDescription is empty; this string becomes
            // the alternate text of the placeholder and is handed to the icon composable.
            require(iconDescription.isNotEmpty()) { "iconDescription cannot be empty" }
            // The id titleIcon must match a key in the icon map, and getTitleIconContent uses that
            // key.
            appendInlineContent("titleIcon", iconDescription)
        }
    }

    Text(
        text = finalTitle,
        modifier = modifier,
        inlineContent = icon
    )
}

/**
 * Wraps children from start to end onto new lines, with a 1.unit horizontal gap between them.
 */
@Composable
fun ItemContentFlow(
    modifier: Modifier = Modifier,
    content: @Composable FlowRowScope.() -> Unit
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        content = content
    )
}

/**
 * Side of the square icon drawn inline in titles.
 */
private val ItemTitleIconSize = 1.5.unit

/**
 * Returns the map for the icon parameter of ItemTitle. The placeholder is spacer plus icon size
 * wide and icon size high, with the Dp numbers reused as sp. For example, a 6.dp spacer and a
 * 12.dp icon give an 18.sp by 12.sp placeholder, centered on the text line.
 */
fun getTitleIconContent(
    spacer: Dp = 0.75.unit,
    icon: @Composable (String) -> Unit
) = mapOf(
    "titleIcon" to InlineTextContent(
        placeholder = Placeholder((spacer + ItemTitleIconSize).value.sp, ItemTitleIconSize.value.sp, PlaceholderVerticalAlign.TextCenter),
        children = { iconDescription ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The spacer separates the icon from the preceding text. Resizer forces the icon
                // into an exact ItemTitleIconSize square, and the icon receives the alternate text
                // from ItemTitle as its argument.
                Spacer(Modifier.width(spacer))
                Resizer(ItemTitleIconSize) {
                    icon.invoke(iconDescription)
                }
            }
        }
    )
)
