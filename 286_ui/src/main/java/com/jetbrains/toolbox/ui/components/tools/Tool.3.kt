package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun ToolUpdateFailedNotice(tooltip: LocalizableString, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    TooltipArea(
        tooltip.localize(i18n = i18n),
        modifier,
        style = MaterialTheme.typography.body1.copy(color = CrystalPalette.Statuses.redText.current)
    ) {
        Icon(icon = AllIcons.Status.Error, modifier = Modifier.size(20.dp), color = CrystalPalette.Statuses.redText.current)
    }
}

@Composable
fun AvailableSubscription(subscription: SubscriptionViewState, modifier: Modifier = Modifier, shape: Shape = islandShape) {
    val showBackgroundEffects = LocalShowBackgroundEffects.current
    // Without background effects, only the content is shown: no hover tracking, background icon or
    // colour animation. The clip is applied outside the caller's modifier.
    if (!showBackgroundEffects) {
        NonAnimatedAvailableSubscription(subscription, Modifier.clip(shape).then(modifier))
        return
    }

    // Passed into the content so that hovering the content drives the background opacity and
    // description colour below.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val background = subscription.background
    val animation = background.animation
    // Hovering animates towards the hover values, but leaving snaps straight back to the resting
    // values.
    val alphaState by animateFloatAsState(
        targetValue = if (isHovered) animation.opacity.to else animation.opacity.from,
        animationSpec = if (isHovered) subscriptionAnimation() else snap()
    )
    val descriptionColor by animateColorAsState(
        targetValue = if (isHovered) CrystalPalette.General.primaryText.current else CrystalPalette.General.secondaryText.current,
        animationSpec = if (isHovered) subscriptionAnimation() else snap()
    )
    // The clip sits on the whole layout rather than on the caller's modifier, so a background icon
    // larger than the content is cut off at the shape.
    SubcomposeLayout(Modifier.clip(shape)) { constraints ->
        val contentPlaceable = subcompose("content") {
            SubscriptionContent(subscription = subscription, interactionSource = interactionSource, modifier = modifier, descriptionColor = descriptionColor)
        }[0].measure(constraints)
        val backgroundPlaceable = subcompose("background") {
            Icon(icon = background.icon, modifier = Modifier.size(animation.size, animation.size).padding(animation.offset).rotate(animation.rotate).scale(animation.scale).alpha(alphaState), color = Color(0xFFF3ECFF), contentDescription = "Subscription available background")
        }[0].measure(constraints)

        // The background is drawn behind the content and sized by it.
        layout(contentPlaceable.width, contentPlaceable.height) {
            // placeRelative mirrors this position in right-to-left layouts, while the content
            // keeps place(0, 0).
            backgroundPlaceable.placeRelative(0, 0)
            contentPlaceable.place(0, 0)
        }
    }
}

@Composable
private fun NonAnimatedAvailableSubscription(subscription: SubscriptionViewState, modifier: Modifier = Modifier) {
    // SubscriptionContent requires an interaction source, but hover is not observed here.
    val interactionSource = remember { MutableInteractionSource() }
    SubscriptionContent(subscription, interactionSource, modifier)
}
