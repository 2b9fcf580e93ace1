/*
 * Builds the list-row composables used across the UI and the inline title icon that can sit inside
 * their titles. Item lays out one row from left to right: an optional pre-action slot inside the
 * start padding, an optional icon, a weighted title with an optional trailing action, an optional
 * description below, and the end padding. ClickableItem adds a click handler that ignores repeat
 * clicks for a short timeout, and it shows the pre-action only while the row is focused or
 * hovered. LargeItem, MiddleItem and SmallItem choose a size, typography and padding, then
 * delegate to ClickableItem. ItemTitle and getTitleIconContent share the "titleIcon" key, which
 * links the title's placeholder to the icon drawn in it.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.MoreIconHoverIndication

import org.jetbrains.crystal.HOVER_BACKGROUND
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.ItemIndication
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * After a click is accepted, further clicks on a ClickableItem are ignored for this long; the
 * value is handed to rememberResettableState.
 */
private val PREVENT_DOUBLE_CLICK_TIMEOUT = 500.toDuration(DurationUnit.MILLISECONDS)
private val DefaultItemVerticalPadding = 1.unit
private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING
/**
 * The horizontal value applies to start and end, the vertical value to top and bottom. Item
 * applies the vertical part as Row padding and turns the horizontal part into spacer widths or the
 * pre-action box size.
 */
val DefaultItemContentPadding = PaddingValues(DefaultItemHorizontalPadding, DefaultItemVerticalPadding)
/**
 * getTitleIconContent uses this one size for the placeholder height, the icon part of the
 * placeholder width and the Resizer box.
 */
private val ItemTitleIconSize: Dp = 1.5.unit
private val ListItemIndication = ItemIndication(HOVER_BACKGROUND)

@Composable
fun ItemHorizontalDelimiter() = Spacer(Modifier.width(0.5.unit))

/**
 * Measures only the first child, with fixed constraints of size×size, and ignores the parent
 * constraints. It reports the same size, so the slot is exactly that square whatever the child
 * wants. If content emits nothing, measurables.first() throws.
 */
@Composable
fun Resizer(size: Dp, content: @Composable () -> Unit) {
    Layout(
        content
    ) { measurables, constraints ->
        val extraWidthRestriction = size.roundToPx().let { Constraints.fixed(it, it) }
        val placeable = measurables.first().measure(extraWidthRestriction)

        layout(extraWidthRestriction.maxWidth, extraWidthRestriction.maxHeight) {
            placeable.place(0, 0)
        }
    }
}

/**
 * Row layout shared by all item variants; every slot except title is optional and is skipped when
 * null.
 */
@Composable
fun Item(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable (BoxScope.(Dp) -> Unit))? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding())
            .animateContentSize(animationSpec = fastTween())
    ) {

        // Start and end are resolved against the layout direction, so they swap sides in
        // right-to-left layouts.
        val layoutDirection = LocalLayoutDirection.current
        val startPadding = contentPadding.calculateStartPadding(layoutDirection)
        val endPadding = contentPadding.calculateEndPadding(layoutDirection)

        // Both branches take the same startPadding width. Because the Box is a startPadding
        // square, showing or hiding preAction (as ClickableItem does on hover) does not shift the
        // icon or title sideways.
        if (preAction == null) {
            Spacer(Modifier.width(startPadding))
        } else {
            Box(modifier = Modifier
                .requiredSize(startPadding)
                .align(Alignment.CenterVertically), contentAlignment = Alignment.Center) {
                // preAction is given the box edge length so it can size itself to fit the slot.
                preAction.invoke(this, startPadding)
            }

        }

        icon?.let {
            // The icon is sized by the item's size, and a fixed 1-unit gap follows it.
            it(size.iconSize)
            Spacer(Modifier.width(1.unit))
        }

        // This column takes all width left after the start slot, the icon and the end spacer.
        Column(Modifier.weight(1f)) {
            Row(Modifier.heightIn(min = 3.unit)) {
                // The weight pushes the action to the end of the row, leaving the title whatever
                // width remains.
                Row(Modifier.weight(1f)) {
                    // This is the default title style. Variants that provide another
                    // LocalTextStyle inside title override it, because the innermost provider
                    // wins.
                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.SemiBold)) {
                        title()
                    }
                }

                action?.let {
                    ItemHorizontalDelimiter()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        it()
                    }
                }
            }

            // The description is drawn in body2 with the secondary text colour, and its alpha is
            // taken from that same colour.
            description?.let {
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.body2,
                    LocalContentColor provides SECONDARY_TEXT_COLOR.current,
                    LocalContentAlpha provides SECONDARY_TEXT_COLOR.current.alpha
                ) {
                    it()
                }
            }
        }
        Spacer(Modifier.width(endPadding))
    }
}

@Composable
fun ClickableItem(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = ListItemIndication,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable (BoxScope.(Dp) -> Unit))? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {

    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    // A latch: the first accepted click sets it, and it blocks onClick until it resets after
    // PREVENT_DOUBLE_CLICK_TIMEOUT.
    val isClicked = rememberResettableState(initialValue = false, PREVENT_DOUBLE_CLICK_TIMEOUT)
    // The pre-action only appears on focus or hover, and these are read from interactionSource.
    val isActionVisible = isFocused || isHovered
    val isClickable = (onClick != null)

    // The hand cursor and clickable are applied only when onClick is set. Without onClick, the
    // interaction source reports only what the caller's own modifiers feed it.
    val interactionModifier = modifier.cursor(PointerIcon.Hand, isClickable).let {
        if (isClickable) {
            // The handler is remembered per isClicked and onClick, so passing a new onClick
            // rebuilds it.
            it.clickable(interactionSource = interactionSource, indication = indication, onClick = remember(isClicked, onClick) {
                {
                    // Ignore repeated clicks until the state resets after the timeout
                    if (!isClicked.value) {
                        onClick?.invoke()
                        // Example: two clicks 100 ms apart. The first runs onClick and sets the
                        // flag. The second sees true and is dropped. After 500 ms the flag clears
                        // and clicks count again.
                        isClicked.value = true
                    }
                }
            })
        } else it
    }

    Item(
        size,
        title,
        interactionModifier,
        contentPadding,
        icon,
        if (isActionVisible) preAction else null,
        action,
        description
    )
}

/**
 * Size L variant: the title is shifted 3 dp down and the description gets 0.5 unit of top padding.
 * It keeps the default padding, interaction source and indication.
 */
@Composable
fun LargeItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable (BoxScope.(Dp) -> Unit))? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {

    ClickableItem(
        size = ItemSize.L,
        title = {
            Row(Modifier.padding(top = 3.dp)) { title() }
        },
        modifier,
        onClick,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description?.let { { Column(Modifier.padding(top = 0.5.unit)) { it() } } }
    )
}

/**
 * Size M variant: the title uses subtitle2 SemiBold with 0.5 unit of vertical padding. The bottom
 * padding grows to 1.25 units, and the icon is offset 0.5 unit down and aligned to the top start.
 */
@Composable
fun MiddleItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = ListItemIndication,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable (BoxScope.(Dp) -> Unit))? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    // Start and end are resolved from the defaults here, so only the bottom differs from
    // DefaultItemContentPadding.
    val layoutDirection = LocalLayoutDirection.current
    ClickableItem(
        size = ItemSize.M,
        title = {
            Row(Modifier.padding(vertical = 0.5.unit)) {
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.subtitle2.copy(fontWeight = FontWeight.SemiBold)) {
                    title()
                }
            }
        },
        modifier, onClick,
        contentPadding = PaddingValues(
            start = DefaultItemContentPadding.calculateStartPadding(layoutDirection),
            top = DefaultItemContentPadding.calculateTopPadding(),
            end = DefaultItemContentPadding.calculateEndPadding(layoutDirection),
            bottom = 1.25.unit
        ),
        interactionSource = interactionSource,
        indication = indication,
        icon = icon?.let { { size -> Box(Modifier.padding(top = 0.5.unit), contentAlignment = Alignment.TopStart) { it(size) } } },
        preAction = preAction,
        action = action,
        description = description
    )
}

/**
 * Size S variant: the title uses subtitle2 SemiBold with 0.5 unit of top padding. All other slots
 * pass straight through.
 */
@Composable
fun SmallItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable (BoxScope.(Dp) -> Unit))? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null
) {

    ClickableItem(
        size = ItemSize.S,
        title = {
            Row(Modifier.padding(top = 0.5.unit)) {
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.subtitle2.copy(fontWeight = FontWeight.SemiBold)) {
                    title()
                }
            }
        },
        modifier,
        onClick,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description
    )
}

/**
 * Opens a Menu of items from an anchor. The anchor is MoreIcon when anchorContent is null;
 * otherwise anchorContent is called with the tooltip text.
 */
@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    anchorContent: (@Composable (String) -> Unit)? = null
) {
    Menu(items, modifier, onOpen = onOpen, onClose = onClose, hoverIndication = MoreIconHoverIndication()) {
        if (anchorContent == null) {
            MoreIcon(tooltip)
        } else {
            anchorContent(tooltip)
        }
    }
}

/**
 * Builds one Text from title, an optional secondary description and an optional inline icon. The
 * icon is looked up in the icon map under "titleIcon", the key getTitleIconContent produces.
 * Example: title "Build" with description "2 min" renders "Build 2 min", and only " 2 min" gets
 * the secondary style.
 */
@Composable
fun ItemTitle(
    title: String,
    description: String? = null,
    displayIcon: Boolean = false,
    iconDescription: String? = null,
    icon: Map<String, InlineTextContent> = mapOf()
) {
    val titleBuilder = AnnotatedString.Builder(title)
    description?.let {
        // pushStyle and pop limit the secondary colour and normal weight to the appended
        // description text.
        titleBuilder.pushStyle(MaterialTheme.typography.body2.toSpanStyle().copy(color = SECONDARY_TEXT_COLOR.current, fontWeight = FontWeight.Normal))
        titleBuilder.append(" $it")
        titleBuilder.pop()
    }
    if (displayIcon) {
        // Throws IllegalArgumentException when displayIcon is true and iconDescription is null or
        // empty. The description becomes the placeholder's alternate text.
        require(!iconDescription.isNullOrEmpty()) { "iconDescription can't be null or an empty string if displayIcon is true." }
        titleBuilder.appendInlineContent("titleIcon", iconDescription)
    }
    val annotatedTitle = titleBuilder.toAnnotatedString()

    Text(
        annotatedTitle,
        inlineContent = icon
    )
}

/**
 * Returns an inline-content map for ItemTitle's icon. The placeholder width is spacer plus icon
 * size, the height is the icon size, and each dp value is reused as an sp number. With the
 * defaults, the width is 0.75.unit + 1.5.unit and the height is 1.5.unit.
 */
fun getTitleIconContent(
    spacer: Dp = 0.75.unit,
    icon: @Composable (String) -> Unit
): Map<String, InlineTextContent> {
    val itemTitleIconSize = ItemTitleIconSize
    return mapOf("titleIcon" to InlineTextContent(
        Placeholder(
            (spacer + itemTitleIconSize).value.sp,
            itemTitleIconSize.value.sp,
            PlaceholderVerticalAlign.TextCenter
        )
    ) {
        Row {
            // The leading spacer fills the extra placeholder width, so the gap after the title
            // text comes before the icon.
            Spacer(Modifier.width(spacer))
            // Resizer pins the icon to exactly ItemTitleIconSize. The icon lambda receives the
            // alternate text that ItemTitle passed as iconDescription.
            Resizer(itemTitleIconSize) {
                icon(it)
            }
        }
    })
}
