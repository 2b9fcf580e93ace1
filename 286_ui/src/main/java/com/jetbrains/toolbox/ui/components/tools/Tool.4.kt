package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.layout.AvailableToolItemPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun SubscriptionContent(
    subscription: SubscriptionViewState,
    interactionSource: MutableInteractionSource,
    modifier: Modifier = Modifier,
    descriptionColor: Color = CrystalPalette.General.secondaryText.current,
) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    // Only the window's name reaches the click handler, not the id object.
    val windowId = LocalWindowId.current.name
    // The same interaction source is handed to Tool below, so hovering anywhere on the row drives
    // the fade of the additional content.
    val isHovered by interactionSource.collectIsHoveredAsState()

    // The click handler is remembered with these four keys, so Tool gets the same lambda across
    // recompositions until one of them changes.
    Tool(
        header = {
            Column(verticalArrangement = Arrangement.Center) {
                Text(subscription.name)
                // Uses the secondary text color from the palette unless the caller passes another.
                Text(subscription.description, color = descriptionColor)
            }
        },
        description = i18n.tr("{{subscriptionName}} subscription. Click to learn more.", "subscriptionName" to subscription.name),
        modifier = modifier,
        contentPadding = AvailableToolItemPadding,
        interactionSource = interactionSource,
        endContent = {
            Image(
                subscription.badgeIcon,
                null,
                modifier = Modifier.size(26.dp, 40.dp).padding(start = 8.dp, top = 0.dp, end = 16.dp),
            )
        },
        onClick = remember(statisticsManager, subscription, windowId, navigator) { { subscription.onActionBadgeClicked(statisticsManager, windowId, navigator) } },
        additionalContent = {
            AnimatedVisibility(
                isHovered,
                enter = fadeIn(),
                exit = fadeOut(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    Modifier.padding(start = 24.dp, end = 20.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                }
            }
        },
    )
}

@Composable
private fun SubscriptionBackground(image: Image, modifier: Modifier = Modifier, imageModifier: Modifier = Modifier) {
    // Content is anchored to the top-left corner of the box.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Crop keeps the image's aspect ratio and scales it to cover the bounds given by
        // imageModifier, clipping whatever overflows.
        Image(image, modifier = imageModifier, contentScale = ContentScale.Crop)
    }
}
