/*
 * Renders a subscription card that brightens its border and description colour when the pointer
 * hovers over it. When the subscription has a background, AvailableSubscription subcomposes
 * SubscriptionContent, measures it, and sizes a hover-only background image from that measurement.
 * The image can shift or rotate according to the background's animation, and it is placed beneath
 * the content. Without a background, NonAnimatedAvailableSubscription draws a static column layout
 * instead. Both layouts insert an inline icon into the localized description through TaggedText.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.InlineIcon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.LocalColors
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Hover state from one interaction source drives every animated value here, and the background
 * slot recomposes on hover changes because it reads isHovered.
 */
@Composable
fun AvailableSubscription(
    subscription: SubscriptionViewState,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp)
) {
    // remember keeps the same source across recompositions, so hover events collected by hoverable
    // keep reaching collectIsHoveredAsState.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Fades the background image from fully transparent to opaque on hover, using the default
    // animation spec.
    val alphaState by animateFloatAsState(targetValue = if (isHovered) 1f else 0f)
    val descriptionColor by animateColorAsState(targetValue = if (isHovered) LocalColors.current.description else LocalColors.current.light)
    val borderColor by animateColorAsState(targetValue = if (isHovered) LocalColors.current.primary else LocalColors.current.borderNormal)
    val background = subscription.background

    // A null background falls back to the static card and returns early, so the subcompose path
    // below always has a non-null background.
    if (background == null) {
        NonAnimatedAvailableSubscription(subscription, modifier)
        return
    }
    val animation = background.animation

    // The background is sized after the measured content, so the content is subcomposed first.
    SubcomposeLayout(
        modifier = modifier
            .hoverable(interactionSource)
            .clip(shape)
            .border(1.dp, borderColor, shape)
            .background(
                color = LocalColors.current.backgroundSecondary,
                shape = shape
            )
            .clipToBounds()
    ) { constraints ->
        val measurables = subcompose("CONTENT") {
            // The caller's modifier is never null here, so SubscriptionContent takes its non-null
            // branch and appends only the 96 dp height.
            SubscriptionContent(subscription, interactionSource, modifier, descriptionColor)
        }
        // Content is measured with the incoming constraints unchanged, and the card's size is
        // taken from this measurement.
        val placeables = measurables.map { measurable ->
            measurable.measure(constraints)
        }

        // maxOf throws on an empty list, but the content slot emits a single Row, so there is
        // exactly one placeable.
        val width = placeables.maxOf { it.width }
        val height = placeables.maxOf { it.height }
        // The image height is a fraction of the content height; for example, 96 px of content with
        // a ratio of 0.5 gives a 48 px image.
        val imageHeight = (height * background.heightRatio).toInt()
        // Fixed constraints force the background slot to exactly the content's size, whatever size
        // the image wrapper asks for.
        val imageConstraints = Constraints.fixed(width, height)

        val imageMeasurables = subcompose("BACKGROUND") {
            // Only a Shift animation moves the image: the target is the "to" pair while hovered
            // and the "from" pair otherwise, and any other animation kind stays at zero offset.
            val offset = when (animation) {
                is SubscriptionItemAnimation.Shift -> Offset(
                    x = if (isHovered) animation.offsetX.to.toFloat() else animation.offsetX.from.toFloat(),
                    y = if (isHovered) animation.offsetY.to.toFloat() else animation.offsetY.from.toFloat()
                )
                else -> Offset.Zero
            }

            // The animation runs with subscriptionAnimation() on hover-in, while snap() jumps
            // straight back when hover ends, so leaving the card never plays a reverse animation.
            val animateOffset by animateOffsetAsState(
                targetValue = offset,
                animationSpec = if (isHovered) subscriptionAnimation() else snap()
            )

            // The rotation target follows the same rule as the offset, but only for a Rotate
            // animation.
            val rotate = when (animation) {
                is SubscriptionItemAnimation.Rotate -> {
                    if (isHovered) animation.angle.to.toFloat() else animation.angle.from.toFloat()
                }
                else -> 0f
            }

            val animateRotate by animateFloatAsState(
                targetValue = rotate,
                animationSpec = if (isHovered) subscriptionAnimation() else snap()
            )

            // The bitmap is resolved only while hovered, and a null resource also yields no image.
            val bitmap = if (isHovered) {
                background.resource?.image
            } else {
                null
            }
            // The outer modifier gives a width × imageHeight box. Unbounded wrapContentSize
            // aligned to CenterEnd then lets the image overflow that box from the right edge, and
            // the inner modifier applies alpha, rotation, offset and height to the image itself.
            SubscriptionBackground(
                image = bitmap,
                modifier = Modifier
                    .size(width.toDp(), imageHeight.toDp())
                    .wrapContentSize(align = Alignment.CenterEnd, unbounded = true),
                barModifier = Modifier
                    .alpha(alphaState)
                    .rotate(animateRotate)
                    .offset(animateOffset.x.toDp(), animateOffset.y.toDp())
                    .height(imageHeight.toDp())
            )
        }
        // An empty list results when SubscriptionBackground emits nothing, in which case nothing
        // is placed beneath the content.
        val imagePlaceables = imageMeasurables.map { measurable ->
            measurable.measure(imageConstraints)
        }

        // The background is placed before the content, so the content is drawn on top of the image
        // at the same origin.
        layout(width, height) {
            imagePlaceables.forEach { placeable ->
                placeable.place(0, 0)
            }
            placeables.forEach { placeable ->
                placeable.place(0, 0)
            }
        }
    }
}

/**
 * This card is used when no background exists: a static column with no image or measurement pass,
 * but still hover-tinted.
 */
@Composable
private fun NonAnimatedAvailableSubscription(
    subscription: SubscriptionViewState,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(8.dp)
    val i18n = LocalI18n.current
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val descriptionColor by animateColorAsState(targetValue = if (isHovered) LocalColors.current.description else LocalColors.current.light)
    val borderColor by animateColorAsState(targetValue = if (isHovered) LocalColors.current.primary else LocalColors.current.borderNormal)

    // Because padding is applied before clip, border and background, the card is inset 8 dp from
    // the caller's bounds.
    SpacedColumn(spacing = 1.unit, modifier = modifier
        .hoverable(interactionSource)
        .padding(8.dp)
        .clip(shape)
        .border(1.dp, borderColor, shape)
        .background(
            color = LocalColors.current.backgroundSecondary,
            shape = shape
        ).clipToBounds()) {

        // Top alignment keeps the icon level with the first line of the name when the description
        // wraps.
        Row(verticalAlignment = Alignment.Top) {
            ToolIcon(subscription.icon)
            Spacer(Modifier.width(0.5.unit))
            // The fixed 384 dp width makes long descriptions wrap rather than push the trailing
            // icon off the row.
            SpacedColumn(spacing = 1.unit, modifier = Modifier.width(384.dp)) {
                Text(subscription.name)
                WithContentColor(descriptionColor) {
                    // The [icon] markup id must equal the InlineIcon id for TaggedText to
                    // substitute the icon; the replace call adds the markup before each occurrence
                    // of the phrase.
                    TaggedText(
                        text = subscription.description
                            .localize(i18n)
                            .replace(
                                oldValue = "AI Assistant",
                                newValue = "[icon]ai-assistant[/icon] AI Assistant"
                            ),
                        tags = listOf(
                            InlineIcon(
                                id = "ai-assistant",
                                content = {
                                    ToolIcon(ToolbarColorLight.AiAssistant,size = 6.unit)
                                }
                            )
                        ),
                        style = LocalContentAlpha.current.applyAlpha(LocalTextStyle.current.merge(MaterialTheme.typography.body2))
                    )
                }
            }
            // A fixed 48 dp gap separates the text from the trailing external-link icon.
            Spacer(Modifier.width(48.dp))
            ToolIcon(SdkIcons.ExternalLinkFilled, size = 2.unit)
        }
    }
}

/**
 * This is the content row measured by AvailableSubscription; its height sets the card's height.
 */
@Composable
private fun SubscriptionContent(
    subscription: SubscriptionViewState,
    interactionSource: MutableInteractionSource? = null,
    modifier: Modifier? = null,
    descriptionColor: Color
) {
    val i18n = LocalI18n.current
    // A supplied modifier gets only a 96 dp height, while a null modifier gets the same height
    // plus full width.
    Row(
        modifier = modifier
            ?.height(96.dp)
            ?: Modifier
                .height(96.dp)
                .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Spacer(Modifier.width(8.dp))
        ToolIcon(
            icon = subscription.icon,
            size = 8.unit
        )
        Spacer(Modifier.width(8.dp))
        // The 286 dp width bounds where the name and description wrap inside the 96 dp row.
        SpacedColumn(
            spacing = 1.unit,
            modifier = Modifier.width(286.dp),
            content = {
                Text(subscription.name)
                WithContentColor(descriptionColor, LocalTextStyle provides MaterialTheme.typography.body2) {
                    // The minimum height keeps the description slot from collapsing when the text
                    // is short. The tag id here must match the markup inserted by replace, just as
                    // in the static card.
                    TaggedText(
                        text = subscription.description
                            .localize(i18n)
                            .replace(
                                oldValue = "AI Assistant",
                                newValue = "[icon]ai-assistant[/icon] AI Assistant"
                            ),
                        modifier = Modifier.heightIn(min = 5.25.unit),
                        tags = listOf(
                            InlineIcon(
                                id = "ai-assistant",
                                content = { ToolIcon(ToolbarColorLight.AiAssistant, size = 6.unit) }
                            )
                        )
                    )
                }
            }
        )
    }
}

/**
 * The image modifier comes first and the image-level modifier is chained after it, so size and
 * alignment wrap the alpha, rotation and offset.
 */
@Composable
private fun SubscriptionBackground(image: Image?, modifier: Modifier? = null, barModifier: Modifier? = null) {
    // A null image emits nothing, which leaves the background slot empty when the card is not
    // hovered.
    if (image == null) return
    Image(
        modifier = (modifier ?: Modifier.wrapContentSize()).then(barModifier ?: Modifier),
        image = image,
        contentDescription = null
    )
}
