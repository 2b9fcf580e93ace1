/*
 * Builds the list-row composables. Item lays out, from start to end, a start gap or a pre-action
 * slot, an optional icon, a weighted column, and an end spacer. The column holds a title and
 * action row aligned by baseline, with an optional description beneath it. ClickableItem adds a
 * hand cursor and a click guard to Item, and shows the pre-action only while the row is focused or
 * hovered. LargeItem, MiddleItem and SmallItem fix the size and add padding around the title, icon
 * or description, then pass everything to ClickableItem. ItemMenu pairs an anchored Menu with a
 * context menu placed at the cursor. ItemTitle and getTitleIconContent cooperate through the
 * shared "titleIcon" inline-content key.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.CursorDropdownMenu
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.components.MoreIcon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberItemIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import kotlin.time.Duration.Companion.milliseconds

/**
 * Reset delay passed to rememberResettableState in ClickableItem. After a click fires, further
 * clicks are ignored until that state returns to false.
 */
private val PREVENT_DOUBLE_CLICK_TIMEOUT = 500.milliseconds

private val DefaultItemVerticalPadding = 1.unit

private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING

val DefaultItemContentPadding: PaddingValues = PaddingValues(
    horizontal = DefaultItemHorizontalPadding,
    vertical = DefaultItemVerticalPadding,
)

/**
 * Same as the default padding apart from a larger 1.25-unit bottom inset. MiddleItem uses it by
 * default.
 */
private val DefaultMiddleItemContentPadding: PaddingValues = PaddingValues(
    start = DefaultItemHorizontalPadding,
    top = DefaultItemVerticalPadding,
    end = DefaultItemHorizontalPadding,
    bottom = 1.25.unit,
)

/**
 * Fixed 2-unit start and 0.5-unit end instead of APP_HORIZONTAL_PADDING on both sides. Vertical
 * insets match the default.
 */
val DefaultGatewayItemContentPadding: PaddingValues = PaddingValues(
    start = 2.unit,
    top = DefaultItemVerticalPadding,
    end = 0.5.unit,
    bottom = DefaultItemVerticalPadding,
)

/**
 * Gateway horizontal insets combined with the larger middle-item bottom inset.
 */
val DefaultGatewayMiddleItemContentPadding: PaddingValues = PaddingValues(
    start = 2.unit,
    top = DefaultItemVerticalPadding,
    end = 0.5.unit,
    bottom = 1.25.unit,
)

/**
 * Measures only the first child, at an exact square of size rounded to whole pixels, whatever the
 * incoming constraints are. It reports that square as its own size. Any further children are never
 * measured, and content that emits nothing makes first() throw.
 */
@Composable
fun Resizer(size: Dp, content: @Composable () -> Unit) {
    Layout(content = content, measurePolicy = { measurables, _ ->
        val sizePx = size.roundToPx()
        val constraints = Constraints.fixed(sizePx, sizePx)
        val placeable = measurables.first().measure(constraints)

        layout(constraints.maxWidth, constraints.maxHeight) {
            // The constraints are fixed, so the child exactly fills the square from the top-left
            // corner.
            placeable.place(0, 0)
        }
    })
}

/**
 * Vertical insets from contentPadding are applied as outer padding. Horizontal insets become
 * spacers or the pre-action box, so the pre-action can sit inside the start inset.
 * animateContentSize animates size changes, for example when a description appears.
 */
@Composable
fun Item(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    icon: @Composable ((size: Dp) -> Unit)? = null,
    preAction: @Composable (BoxScope.(size: Dp) -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding())
            .animateContentSize(animationSpec = fastTween()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val layoutDirection = LocalLayoutDirection.current

        // The pre-action is drawn in a square whose side equals the start inset, centred
        // vertically. Otherwise a spacer of that same width is used. Either way the icon and title
        // keep the same x position, so ClickableItem can toggle the pre-action without the row
        // shifting.
        preAction?.let { action ->
            val start = contentPadding.calculateStartPadding(layoutDirection)
            Box(
                modifier = Modifier
                    .requiredSize(start)
                    .align(Alignment.CenterVertically),
                contentAlignment = Alignment.Center,
            ) {
                action(start)
            }
        } ?: Spacer(modifier = Modifier.width(contentPadding.calculateStartPadding(layoutDirection)))

        // invoke yields Unit only when an icon exists, so the 1.5-unit gap is added only after a
        // real icon. The icon receives size.iconSize.
        icon?.invoke(size.iconSize)?.also { Spacer(modifier = Modifier.width(1.5.unit)) }

        // Takes all the width left after the start slot, the icon and the end spacer.
        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.heightIn(min = 3.unit),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Aligning by baseline lines up the first baselines of the title and the action.
                // The title gets h3 as its default text style.
                Row(
                    modifier = Modifier.weight(1.0f).alignByBaseline(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) { CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h3) { title() } }

                // The 1-unit gap and the action row exist only when an action is given. Action
                // children are 0.5 unit apart.
                action?.let { action ->
                    Spacer(modifier = Modifier.width(1.unit))
                    Row(
                        modifier = Modifier.alignByBaseline(),
                        horizontalArrangement = Arrangement.spacedBy(0.5.unit),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { action() }
                }
            }

            // The description is rendered in the secondary text colour with body2 as its default
            // style.
            description?.let {
                WithContentColor(
                    CrystalPalette.General.secondaryText,
                    LocalTextStyle provides MaterialTheme.typography.body2,
                ) { it() }
            }
        }

        Spacer(modifier = Modifier.width(contentPadding.calculateEndPadding(layoutDirection)))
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
    indication: Indication? = LocalIndication.current,
    icon: @Composable ((size: Dp) -> Unit)? = null,
    preAction: @Composable (BoxScope.(size: Dp) -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null,
) {
    // Focus and hover come from the same interactionSource that is passed to clickable.
    // displayPreAction follows whatever that source reports.
    val hasFocus by interactionSource.collectIsFocusedAsState()
    val hover by interactionSource.collectIsHoveredAsState()
    val itemHasBeenClicked = rememberResettableState(false, PREVENT_DOUBLE_CLICK_TIMEOUT)
    val isClickable = onClick != null
    val displayPreAction = hasFocus || hover

    // The hand cursor and the clickable modifier are applied only when onClick is non-null. Rows
    // without onClick therefore get no click indication.
    val rootModifier = modifier.cursor(PointerIcon.Hand, isClickable)
        .let {
            if (isClickable) {
                it.clickable(
                    interactionSource = interactionSource,
                    indication = indication,
                    onClick = {
                        if (!itemHasBeenClicked.value) {
                            onClick?.invoke()
                            itemHasBeenClicked.value = true
                        }
                    }
                )
            } else it
        }


    // The pre-action is passed only while focused or hovered. Item reserves the same start width
    // in both cases.
    Item(
        size = size,
        title = title,
        modifier = rootModifier,
        contentPadding = contentPadding,
        icon = icon,
        preAction = if (displayPreAction) preAction else null,
        action = action,
        description = description,
    )
}

@Composable
fun LargeItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    icon: @Composable ((size: Dp) -> Unit)? = null,
    preAction: @Composable (BoxScope.(size: Dp) -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null,
) {
    // Fixed to ItemSize.L. The icon is centred in a box as wide as the given size and 1 unit
    // taller. The description is preceded by a 0.75-unit gap.
    ClickableItem(
        size = ItemSize.L,
        title = title,
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        icon = icon?.let { content ->
            {
                Box(
                    modifier = Modifier.requiredSize(it, it + 1.unit),
                    contentAlignment = Alignment.Center,
                ) { content(it) }
            }
        },
        preAction = preAction,
        action = action,
        description = description?.let { description ->
            { Spacer(modifier = Modifier.height(0.75.unit)); description() }
        },
    )
}

/**
 * Defaults to ItemSize.SM and the middle padding. The title gets 0.5 unit of vertical padding and
 * the icon is pushed down 0.5 unit, which keeps the two aligned at the top. Unlike ClickableItem,
 * it exposes no indication parameter.
 */
@Composable
fun MiddleItem(
    title: @Composable RowScope.() -> Unit,
    size: ItemSize = ItemSize.SM,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultMiddleItemContentPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    icon: @Composable ((size: Dp) -> Unit)? = null,
    preAction: @Composable (BoxScope.(size: Dp) -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null,
) {
    ClickableItem(
        size = size,
        title = {
            Row(modifier = Modifier.padding(vertical = 0.5.unit)) {
                title()
            }
        },
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        icon = icon?.let { content ->
            {
                Box(
                    modifier = Modifier.padding(top = 0.5.unit),
                    contentAlignment = Alignment.TopStart,
                ) { content(it) }
            }
        },
        preAction = preAction,
        action = action,
        description = description,
    )
}

/**
 * Fixed to ItemSize.S with the default content padding and an internally remembered interaction
 * source. Only the title is offset, by 0.5 unit at the top.
 */
@Composable
fun SmallItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    icon: @Composable ((size: Dp) -> Unit)? = null,
    preAction: @Composable (BoxScope.(size: Dp) -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null,
) {
    ClickableItem(
        size = ItemSize.S,
        title = {
            Row(modifier = Modifier.padding(top = 0.5.unit), content = title)
        },
        modifier = modifier,
        onClick = onClick,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description,
    )
}

@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean>,
    anchorIndication: Indication? = rememberItemIndication(),
    anchorContent: (@Composable (tooltip: String?) -> Unit)? = null,
) {
    // the anchor tooltip is hidden while the menu is open
    val tooltipEnabled = remember { mutableStateOf(true) }

    // Keyed on the caller's callback, so Menu gets a stable lambda until that callback changes.
    // Each lambda updates tooltip visibility before calling through.
    val localOnOpen = remember(onOpen) {
        {
            tooltipEnabled.value = false
            onOpen()
        }
    }

    val localOnClose = remember(onClose) {
        {
            tooltipEnabled.value = true
            onClose()
        }
    }

    // Dismissing the cursor menu only clears the shared expanded state.
    val localOnContextDismiss = remember(contextExpandedState) { { contextExpandedState.value = false } }

    // The anchor menu is disabled while the context menu is expanded, so the anchor cannot be
    // opened alongside it.
    Menu(
        items = items,
        modifier = modifier,
        onOpen = localOnOpen,
        onClose = localOnClose,
        enabled = enabled && !contextExpandedState.value,
        indication = anchorIndication,
    ) {
        // no tooltip while disabled or while the menu is open
        val tooltipToDisplay = tooltip.takeIf { enabled && tooltipEnabled.value }
        // A custom anchor receives the tooltip text, or null while hidden. Without one, MoreIcon
        // is shown.
        if (anchorContent != null) {
            anchorContent.invoke(tooltipToDisplay)
        } else MoreIcon(tooltip = tooltipToDisplay)
    }

    // context menu opened through contextExpandedState, shown at the cursor position
    CursorDropdownMenu(
        expanded = enabled && contextExpandedState.value,
        onDismissRequest = localOnContextDismiss,
    ) {
        // This inner Menu receives the caller's raw onOpen and onClose, so it does not touch
        // tooltipEnabled. It has no indication and empty anchor content, and it shares
        // contextExpandedState.
        Menu(
            items = items,
            modifier = modifier,
            onOpen = onOpen,
            onClose = onClose,
            contextExpandedState = contextExpandedState,
            indication = null,
        ) {}
    }
}

/**
 * Appends the optional description to the title in a smaller, secondary style, separated by one
 * space. It can then append an inline placeholder keyed "titleIcon". The icon map must contain
 * that key for the placeholder to render, and getTitleIconContent builds such a map.
 */
@Composable
fun ItemTitle(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    displayIcon: Boolean = false,
    iconDescription: String = " ",
    icon: Map<String, InlineTextContent> = emptyMap(),
) {
    val finalTitle = AnnotatedString.Builder(title).apply {
        description?.also {
            // Pushing before the append and popping after it limits the body2, secondary-colour,
            // normal-weight style to the description. The title and the icon placeholder keep the
            // base style.
            pushStyle(
                MaterialTheme.typography.body2.toSpanStyle().copy(
                    color = CrystalPalette.General.secondaryText.current,
                    fontWeight = FontWeight.Normal,
                )
            )
            append(" $description")
            pop()
        }

        if (displayIcon) {
            // The text is the placeholder's alternate text and becomes the icon's content
            // description, so an empty value fails here with this message.
            require(iconDescription.isNotEmpty()) { "iconDescription cannot be empty" }
            appendInlineContent("titleIcon", iconDescription)
        }
    }.toAnnotatedString()

    Text(text = finalTitle, modifier = modifier, inlineContent = icon)
}

@Composable
fun ItemContentFlow(
    modifier: Modifier = Modifier,
    content: @Composable FlowRowScope.() -> Unit,
) {
    // maxItemsInEachRow is Int.MAX_VALUE, so rows break only when width runs out. Items in a row
    // are 1 unit apart.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalArrangement = Arrangement.Top,
        maxItemsInEachRow = Int.MAX_VALUE,
    ) { content() }
}

/**
 * Side of the square icon drawn after an ItemTitle.
 */
private val ItemTitleIconSize: Dp = 1.5.unit

/**
 * Builds the inline-content map for ItemTitle under the same "titleIcon" key. The placeholder
 * reuses the Dp numbers directly as sp. For example, a 6 dp spacer and a 12 dp icon give a
 * placeholder 18 sp wide and 12 sp high, centred on the text line.
 */
fun getTitleIconContent(spacer: Dp = 0.75.unit, icon: @Composable (iconDescription: String) -> Unit) =
    mapOf(
        "titleIcon" to InlineTextContent(
            Placeholder(
                width = (spacer.value + ItemTitleIconSize.value).sp,
                height = ItemTitleIconSize.value.sp,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
            )
        ) { contentDescription ->
            Row {
                // The leading spacer fills the extra placeholder width. Resizer then forces the
                // icon into an exact square and passes it the alternate text as its description.
                Spacer(modifier = Modifier.width(spacer))
                Resizer(ItemTitleIconSize) { icon(contentDescription) }
            }
        },
    )
