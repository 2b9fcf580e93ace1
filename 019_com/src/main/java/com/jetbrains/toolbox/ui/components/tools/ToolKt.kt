/*
 * Renders a tool's update-failure notice and a subscription card in Compose. When background
 * gradients are enabled, the card is laid out as two subcomposed slots: the subscription content
 * and a glow drawn beneath it. Hovering the content drives both the glow's alpha and the
 * description text color. The glow takes its colors, radius and offset from the subscription's
 * background animation data. Without gradients, only the clipped content is shown.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.IslandShape
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Localizes the tooltip with the current i18n and styles it in the red status text color; the
 * content lambda is empty.
 */
@Composable
internal fun ToolUpdateFailedNotice(tooltip: LocalizableString, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    TooltipArea(
        tooltip = tooltip.localize(i18n),
        modifier = modifier,
        textStyle = MaterialTheme.typography.body1.copy(color = CrystalPalette.Statuses.redText.current),
    ) {}
}

@Composable
fun AvailableSubscription(subscription: SubscriptionViewState, modifier: Modifier = Modifier, shape: Shape = IslandShape) {
    // This path clips with the shape before applying the caller's modifier and returns early, so
    // no hover state or animation is created.
    if (!LocalUseBackgroundGradients.current) {
        NonAnimatedAvailableSubscription(subscription, Modifier.clip(shape).then(modifier))
        return
    }
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered = interactionSource.collectIsHoveredAsState()
    val background = subscription.background
    val animationSources: SubscriptionItemAnimation = background.animation

    // On hover the opacity animates to `to` with subscriptionAnimation(). Once hover ends, snap()
    // returns it to `from` at once.
    val alphaState = animateFloatAsState(
        if (isHovered.value) animationSources.opacity.to.toFloat() else animationSources.opacity.from.toFloat(),
        animationSpec = if (isHovered.value) subscriptionAnimation() else snap()
    )

    val descriptionColor = animateColorAsState(
        if (isHovered.value) CrystalPalette.General.primaryText.current else CrystalPalette.General.secondaryText.current,
        animationSpec = if (isHovered.value) subscriptionAnimation() else snap()
    )

    SubcomposeLayout(
        modifier = Modifier.clip(shape),
        measurePolicy = remember(subscription, modifier, descriptionColor, background, animationSources, isHovered, alphaState) {
            { constraints ->
            val contentSlot = subcompose("content") {
                // The shared interactionSource lets hovering the content drive isHovered. zIndex 2
                // for the content against 1 for the glow keeps the content above the glow.
                SubscriptionContent(subscription, interactionSource, modifier.zIndex(2.0f), descriptionColor.value)
            }
            val contentMeasuresGlow = subcompose("gradient") {
                SubscriptionGlow(
                    modifier = Modifier.zIndex(1.0f),
                    glowBackgroundColor = background.glowBackgroundColor.jewelColor(),
                    glowEndRadius = animationSources.glowEndRadius.dp,
                    glowCenterColor = background.glowCenterColor.jewelColor(),
                    glowCenterColorOpacity = background.glowCenterColorOpacity,
                    glowCenterOffset = animationSources.glowCenterOffset)
            }
            // Both slots are measured with the same incoming constraints. For example, content
            // measuring 300x80 gives a 300x80 layout even if the glow measures larger, and the
            // clip trims the rest. maxOf throws if the content slot emits nothing.
            val contentPlaceables = contentSlot.map { it.measure(constraints) }
            val gradientPlaceables = contentMeasuresGlow.map { it.measure(constraints) }

            val width = contentPlaceables.maxOf { it.width }
            val height = contentPlaceables.maxOf { it.height }


            // The glow is sized by the content and drawn beneath it with the animated alpha.
            layout(width, height) {
                gradientPlaceables.forEach {
                    // alphaState is read inside the layer block, so the animated alpha is applied
                    // as a graphics-layer property of the glow.
                    it.placeRelativeWithLayer(0, 0) {
                        this.alpha = alphaState.value
                    }
                }
                // The content is placed after the glow and with zIndex 1, so it draws on top.
                contentPlaceables.forEach { it.placeRelative(0, 0, 1.0f) }
            }
        }}
    )
}

@Composable
private fun NonAnimatedAvailableSubscription(subscription: SubscriptionViewState, modifier: Modifier = Modifier) {
    // A fresh source satisfies SubscriptionContent's parameter; nothing here reads its hover
    // state.
    val interactionSource = remember { MutableInteractionSource() }
    SubscriptionContent(subscription, interactionSource, modifier)
}
