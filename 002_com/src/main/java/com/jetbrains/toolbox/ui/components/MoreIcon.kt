/*
 * Draws a "more" icon and supplies a hover indication for it, both switching on the Gateway
 * integration flag read from a composition local. MoreIcon picks the icon set, adds optional
 * accessibility text, and wraps the icon in a tooltip only when one is given.
 * MoreIconHoverIndication returns either a Gateway item background or an unbounded ripple sized
 * from MORE_ICON_SIZE.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.ui.GATEWAY_HOVER_BACKGROUND as GATEWAY_DEFAULT_HOVER_BACKGROUND
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.more as More
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.ItemIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.More

val MORE_ICON_SIZE = 3.unit

@Composable
fun MoreIcon(tooltip: String? = null, accessibleContent: String? = tooltip) {
    // accessibleContent defaults to tooltip, so the semantics text is set whenever a tooltip is
    // given; passing null explicitly leaves the plain Modifier.
    val imageModifier = accessibleContent?.let {
        Modifier.semantics {
            text = AnnotatedString(it)
        }
    } ?: Modifier

    // Gateway integration uses its own icon set
    val moreIcon = if (LocalGatewayIntegration.current) Gateway.More else Icon.More

    // Without a tooltip the icon gets a null description, so only the semantics text, if any,
    // describes it.
    if (tooltip == null) {
        Icon(
            moreIcon,
            null,
            2.unit,
            MORE_ICON_SIZE,
            modifier = imageModifier,
        )
    } else {
        TooltipArea(tooltip) {
            Icon(
                moreIcon,
                tooltip,
                2.unit,
                MORE_ICON_SIZE,
                modifier = imageModifier,
            )
        }
    }
}

@Composable
fun MoreIconHoverIndication(): Indication {
    return if (LocalGatewayIntegration.current) {
        ItemIndication(
            GATEWAY_DEFAULT_HOVER_BACKGROUND,
            0.5.unit,
        )
    } else {
        // The radius is half of MORE_ICON_SIZE (3 units / 2), and the ripple is unbounded, so it
        // may spread past the clickable bounds.
        rememberRipple(radius = MORE_ICON_SIZE / 2, bounded = false)
    }
}
