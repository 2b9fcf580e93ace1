/*
 * Renders a subscription as a clickable tool entry and provides a composable that draws a cropped
 * background image. SubscriptionContent reads the i18n, navigator and statistics manager from
 * composition locals and passes them, with the subscription, into Tool's slot lambdas for the
 * icon, action and body. The same interactionSource is handed to Tool and also read for hover, so
 * the isHovered passed to ToolAction follows whatever interactions are recorded on that source.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.AvailableToolItemPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun SubscriptionContent(
    subscription: SubscriptionViewState,
    interactionSource: MutableInteractionSource,
    modifier: Modifier = Modifier,
    descriptionColor: Color = CrystalPalette.General.secondaryText.current
) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current

    // Delegating with `by` means that reading isHovered inside the actionType slot makes that slot
    // recompose whenever the hover state changes.
    val isHovered by interactionSource.collectIsHoveredAsState()

    Tool(
        modifier = modifier,
        contentDescription = i18n.tr("{{subscriptionName}} subscription. Click to learn more.", "subscriptionName" to subscription.name),
        interactionSource = interactionSource,
        actionPadding = AvailableToolItemPadding,
        onClick = remember(statisticsManager, subscription, navigator) {
            {
                // The click lambda is remembered with statisticsManager, subscription and
                // navigator as keys. It is rebuilt only when one of those changes, so it never
                // calls subscriptionContentOnClick with an outdated subscription.
                subscriptionContentOnClick(
                    statisticsManager = statisticsManager,
                    navigator = navigator,
                    subscription = subscription,
                )
            }
        },
        iconShape = { size ->
            ToolIcon(
                imageKey = subscription.icon,
                size = size,
            )
        },
        actionType = {
            ToolAction(
                isHovered = isHovered,
            )
        },
        content = {
            VerticalZebra(1.unit, Modifier.width(286.dp)) {
                // The body is laid out inside a VerticalZebra that is fixed at 286 dp wide.
                // descriptionColor comes from the caller and defaults to the palette's
                // secondaryText.
                SubscriptionContentContent(
                    subscription = subscription,
                    descriptionColor = descriptionColor,
                    i18n = i18n,
                )
            }
        },
    )
}

@Composable
private fun SubscriptionBackground(
    image: Image,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
) {
    // The outer modifier applies to the Box and imageModifier applies to the image, so a caller
    // can size or place the container and the picture separately.
    Box(modifier = modifier) {
        // ContentScale.Crop scales the image uniformly until it covers its bounds, so parts of an
        // image whose aspect ratio differs can fall outside them.
        Image(
            image = image,
            modifier = imageModifier,
            contentScale = ContentScale.Crop,
        )
    }
}
