/*
 * Builds the rows of a list. Item lays out a start gutter that can hold a preAction, an optional
 * icon, a title row with an action at its end, an optional description, and an end gutter.
 * ClickableItem wraps Item to add a click handler that drops repeated clicks. It shows the
 * preAction only while the row's interaction source reports focus or hover. LargeItem, MiddleItem
 * and SmallItem each pick an ItemSize and a text style and add padding before delegating to
 * ClickableItem. ItemTitle inserts a placeholder under the key "titleIcon", and
 * getTitleIconContent returns a map under that same key, so the two must be used together for the
 * icon to draw.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.GATEWAY_ACTIVE_COLOR
import com.jetbrains.toolbox.ui.GATEWAY_ERROR_COLOR
import com.jetbrains.toolbox.ui.GATEWAY_HOVER_BACKGROUND
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.MoreIconHoverIndication
import com.jetbrains.toolbox.ui.isGatewayIntegrationEnabled
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.ItemIndication
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit

/**
 * Timeout passed to rememberResettableState in ClickableItem; it sets how long further clicks are
 * dropped after one click runs.
 */
private val PREVENT_DOUBLE_CLICK_TIMEOUT = 500.milliseconds

private val DefaultItemVerticalPadding = 1.unit
private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING
val DefaultItemContentPadding = PaddingValues(DefaultItemHorizontalPadding, DefaultItemVerticalPadding)
private val DefaultGatewayItemContentPadding = PaddingValues(
    start = 2.unit, top = DefaultItemVerticalPadding, end = 0.5.unit, bottom = DefaultItemVerticalPadding
)
/**
 * Raw Dp value that getTitleIconContent reuses as an sp number for the placeholder and as a dp
 * size for the Resizer.
 */
private val ItemTitleIconSize = 1.5.unit

val GatewayListItemIndication = ItemIndication(GATEWAY_HOVER_BACKGROUND, 1.unit)

val ACTIVE_BADGE_COLOR = GATEWAY_ACTIVE_COLOR
val ERROR_BADGE_COLOR = GATEWAY_ERROR_COLOR
/**
 * Colour of the outer ring that IconBadge draws behind the coloured inner dot.
 */
private val BADGE_BACKGROUND = ThemeColor(
    Color(0xFFF7F7F8),
    Color(0xFF23272B),
)
private val OuterBadgeRadius = 7.dp
private val InnerBadgeRadius = 4.dp
/**
 * Each corner radius is half of its square's side, so both badge shapes draw as circles: 14dp
 * outer and 8dp inner.
 */
private val OuterBadgeSize = OuterBadgeRadius * 2
private val InnerBadgeSize = InnerBadgeRadius * 2
private val OuterBadgeShape = RoundedCornerShape(OuterBadgeRadius)
private val InnerBadgeShape = RoundedCornerShape(InnerBadgeRadius)
/**
 * The gap between the edges of the two circles: 7dp - 4dp = 3dp.
 */
val OuterBadgeOffset = OuterBadgeRadius - InnerBadgeRadius

/**
 * Ignores incoming constraints and measures only the first child at exactly size × size pixels. It
 * reports that same size and places the child at the origin. Any other children are never measured
 * or placed. With no child at all, first() throws NoSuchElementException. Keying remember on size
 * rebuilds the policy only when the size changes.
 */
@Composable
fun Resizer(size: Dp, content: @Composable () -> Unit) {
	val measurePolicy = remember(size) {
		object : MeasurePolicy {
			override fun MeasureScope.measure(
				measurables: List<Measurable>,
				constraints: Constraints
			): MeasureResult {
				// The conversion uses the density of the measure scope. For example, 12dp at
				// density 2 becomes a 24px square.
				val sizeAsPx = size.roundToPx()
				val childConstraints = Constraints.fixed(sizeAsPx, sizeAsPx)
				val placeable = measurables.first().measure(childConstraints)

				return layout(childConstraints.maxWidth, childConstraints.maxHeight) {
					placeable.place(0, 0)
				}
			}
		}
	}

    Layout(content = content, measurePolicy = measurePolicy)
}

/**
 * Top and bottom padding go onto the Row itself. Start and end padding become explicit gutters, so
 * the start gutter can host the preAction. animateContentSize animates height changes, such as a
 * description appearing.
 */
@Composable
internal fun Item(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) = Row(
    modifier = modifier
        .fillMaxWidth()
        .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding())
        .animateContentSize(animationSpec = fastTween()),
    verticalAlignment = Alignment.Top,
) {
    val paddingStart = contentPadding.calculateStartPadding(LocalLayoutDirection.current)
    val paddingEnd = contentPadding.calculateEndPadding(LocalLayoutDirection.current)

    // Both branches take exactly paddingStart of width, so toggling the preAction never shifts the
    // content. requiredSize forces a square as wide as the gutter, and the preAction receives that
    // width as its Dp argument.
    if (preAction == null) {
        Spacer(Modifier.width(paddingStart))
    } else {
        Box(
            modifier = Modifier.requiredSize(paddingStart).align(Alignment.CenterVertically),
            contentAlignment = Alignment.Center,
        ) { preAction(paddingStart) }
    }

    if (icon != null) {
        // The icon is told the pixel size for this ItemSize through size.iconSize.
        icon(size.iconSize)
        Spacer(Modifier.width(1.5.unit))
    }

    // Weight 1 gives this column all width left after the gutters, the icon and its spacer.
    Column(modifier = Modifier.weight(1f)) {
        // Keeps the title row at least 3 units tall even when the title is shorter.
        Row(modifier = Modifier.heightIn(min = 3.unit)) {
            // The weighted title row pushes the action to the end, where it keeps its natural
            // width.
            Row(modifier = Modifier.weight(1f)) {
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.SemiBold),
                    content = { title() }
                )
            }
			if (action != null) {
				Spacer(Modifier.width(1.unit))
				Row(verticalAlignment = Alignment.CenterVertically, content = action)
			}
		}

		if (description != null) {
            // The secondary colour's alpha is also provided as LocalContentAlpha, because Material
            // Text reads the content alpha as well as the colour.
            CompositionLocalProvider(
				LocalTextStyle provides MaterialTheme.typography.body2,
				LocalContentColor provides SECONDARY_TEXT_COLOR.current,
				LocalContentAlpha provides SECONDARY_TEXT_COLOR.current.alpha,
                content = { description() },
            )
        }
    }

    Spacer(Modifier.width(paddingEnd))
}

/**
 * The interaction source is shared with the clickable modifier, so hover and focus anywhere on the
 * row drive the preAction's visibility.
 */
@Composable
internal fun ClickableItem(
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
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val isFocused = interactionSource.collectIsFocusedAsState().value
    val isHovered = interactionSource.collectIsHoveredAsState().value
    // Set true once a click has run. Until it resets after the timeout, later clicks are ignored.
    var clicked by rememberResettableState(false, PREVENT_DOUBLE_CLICK_TIMEOUT)
    val isClickable = onClick != null
    // Without a clickable modifier, this code does not attach the interaction source to anything.
    // Hover and focus then come only from interactions the caller emits into the source.
    val hasAction = isFocused || isHovered

    Item(
        size = size,
        title = title,
        modifier = modifier
            .cursor(PointerIcon.Hand, isClickable)
            .let {
                // When onClick is null, no clickable modifier is added, and the hand cursor is
                // also disabled by the isClickable flag above.
                if (isClickable) {
                    it.clickable(
                        interactionSource = interactionSource,
                        indication = indication,
                    ) {
                        // Ignore repeated clicks until the resettable state times out.
                        if (!clicked) {
                            // The flag is set right after the callback runs. With clicks at 0ms
                            // and 300ms, only the first runs; a click after the 500ms timeout runs
                            // again.
                            onClick?.invoke()
                            clicked = true
                        }
                    }
                } else {
                    it
                }
            },
        contentPadding = contentPadding,
        icon = icon,
        preAction = if (hasAction) preAction else null,
        action = action,
        description = description,
    )
}

/**
 * Uses ItemSize.L and centres the title vertically with 3.5dp of padding above and below. The icon
 * sits centred in a box as wide as the icon size and one unit taller. The description gets a
 * 0.75-unit gap above it. No interactionSource is forwarded, so ClickableItem's remembered default
 * is used.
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
    description: (@Composable ColumnScope.() -> Unit)? = null,
) = ClickableItem(
    size = ItemSize.L,
    title = {
        Row(
            modifier = Modifier.padding(vertical = 3.5.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = title,
        )
    },
    modifier = modifier,
    onClick = onClick,
    contentPadding = contentPadding,
    icon = icon?.let { iconContent ->
        { size ->
            Box(
                modifier = Modifier.requiredSize(size, size + 1.unit),
                contentAlignment = Alignment.Center,
                content = { iconContent(size) },
            )
        }
    },
    preAction = preAction,
    action = action,
    description = description?.let { content -> {
        // This spacer is added only when a description exists, so rows without a description keep
        // their compact height.
        Spacer(Modifier.height(0.75.unit))
        content()
    } },
)

/**
 * The default padding copies the start, top and end of DefaultItemContentPadding but uses 1.25
 * units at the bottom. Because the default is evaluated in composition, the start and end values
 * follow the current layout direction. The icon is top-aligned and dropped 0.5 unit, matching the
 * title's 0.5-unit vertical padding.
 */
@Composable
fun MiddleItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(
        start = DefaultItemContentPadding.calculateStartPadding(LocalLayoutDirection.current),
        top = DefaultItemContentPadding.calculateTopPadding(),
        end = DefaultItemContentPadding.calculateEndPadding(LocalLayoutDirection.current),
        bottom = 1.25.unit,
    ),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) = ClickableItem(
    size = when (isGatewayIntegrationEnabled()) {
        // ItemSize.SM is chosen when isGatewayIntegrationEnabled() returns true; any other result
        // falls back to ItemSize.M.
        true -> ItemSize.SM
        else -> ItemSize.M
    },
    title = {
        Row(modifier = Modifier.padding(vertical = 0.5.unit)) {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.subtitle2.copy(fontWeight = FontWeight.SemiBold),
                content = {
                    title()
                },
            )
        }
    },
    modifier = modifier,
    onClick = onClick,
    contentPadding = contentPadding,
    interactionSource = interactionSource,
    icon = icon?.let { iconContent -> { size -> Box(Modifier.padding(top = 0.5.unit), Alignment.TopStart) { iconContent(size) } } },
    preAction = preAction,
    action = action,
    description = description,
)

/**
 * Uses ItemSize.S and offers no contentPadding or interactionSource parameter, so ClickableItem's
 * defaults always apply. The title gets only 0.5 unit of top padding.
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
) = ClickableItem(
    size = ItemSize.S,
    title = {
        Row(modifier = Modifier.padding(top = 0.5.unit)) {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.subtitle2.copy(fontWeight = FontWeight.SemiBold),
                content = {
                    title()
                },
            )
        }
    },
    modifier = modifier,
    onClick = onClick,
    icon = icon,
    preAction = preAction,
    action = action,
    description = description,
)

/**
 * Opens a Menu of the given items. The tooltip text is passed to whichever anchor is drawn: the
 * default MoreIcon or the caller's anchorContent.
 */
@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    anchorContent: (@Composable (String) -> Unit)? = null,
) = Menu(
    items = items,
    modifier = modifier,
    onOpen = onOpen,
    onClose = onClose,
    hoverIndication = MoreIconHoverIndication(),
) { when (anchorContent) {
    null -> MoreIcon(tooltip)
    else -> anchorContent(tooltip)
} }

/**
 * Builds one AnnotatedString. The title keeps the ambient style, and the optional description
 * follows after a space in body2 with the secondary colour and normal weight. Text draws the
 * inline icon only if the icon map has an entry under "titleIcon", such as the map from
 * getTitleIconContent.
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
    val text = with(AnnotatedString.Builder(title)) {
        if (description != null) {
            pushStyle(
                MaterialTheme.typography.body2.toSpanStyle().copy(
                    color = SECONDARY_TEXT_COLOR.current,
                    fontWeight = FontWeight.Normal
                )
            )

            append(" $description")
            // pop closes the description style so that the inline icon appended next is not styled
            // by it.
            pop()
        }

        if (displayIcon) {
            // Fails with IllegalArgumentException when the alternate text is empty. The default of
            // a single space passes this check.
            require(iconDescription.isNotEmpty()) { "iconDescription cannot be empty" }
            appendInlineContent("titleIcon", iconDescription)
        }

        toAnnotatedString()
    }
    Text(
        text = text,
        modifier = modifier,
        inlineContent = icon,
    )
}

/**
 * Draws an outer circle filled with BADGE_BACKGROUND, with the given colour in a centred inner
 * circle. Both use requiredSize, so the badge keeps its 14dp size regardless of the parent's
 * constraints. The test tag is on the inner dot only.
 */
@Composable
fun IconBadge(color: ThemeColor, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .requiredSize(OuterBadgeSize)
            .background(BADGE_BACKGROUND.current, OuterBadgeShape),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .requiredSize(InnerBadgeSize)
                .background(color.current, InnerBadgeShape)
                .testTag("IconBadge")
        )
    }
}

/**
 * Returns a map of the given icon [icon] used as suffix for item title.
 */
fun getTitleIconContent(spacer: Dp = 0.75.unit, icon: @Composable (String) -> Unit): Map<String, InlineTextContent> {
    // The raw Dp numbers are reused as sp for the placeholder. For example, a 6dp spacer and a
    // 12dp image give a placeholder 18sp wide and 12sp tall, centred on the text line.
    val imageSize = ItemTitleIconSize.value
    val spacerValue = spacer.value

    return mapOf("titleIcon" to InlineTextContent(
        placeholder = Placeholder(
            width = (spacerValue + imageSize).sp,
            height = imageSize.sp,
            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
        )
    ) { iconDescription -> Row {
        // The spacer width and icon size are converted back from the same numbers, so the
        // placeholder's sp width equals the dp sum of the spacer and icon.
        Spacer(modifier = Modifier.width(spacerValue.dp))
        Resizer(size = imageSize.dp) {
            // Resizer forces the icon into an exact square of the image size, whatever size the
            // icon itself would request.
            icon(iconDescription)
        }
    } })
}
