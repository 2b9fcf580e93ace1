/*
 * Draws a connection status as a small rounded pill holding a status icon and a label.
 * ConnectionStatus animates the content color, background and horizontal padding toward the values
 * of the current status. It provides that color and the body3 text style to ConnectionStatusIcon
 * and ConnectionStatusText, which both read them. The label is hidden while the status is active,
 * and its text changes late enough that the fade-out still shows the old wording. The constants
 * pair a foreground with a background for each named state; most states reuse the restarting gray
 * pair or the error red pair.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.LocalI18n
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.connectionActive
import com.jetbrains.toolbox.platform.images.assets.vector.connectionError
import com.jetbrains.toolbox.platform.images.assets.vector.connectionHibernated

import kotlinx.coroutines.delay

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

val CONNECTION_ACTIVE_COLOR = CrystalPalette.Statuses.green
val CONNECTION_ACTIVE_BACKGROUND = CrystalPalette.Statuses.green20

val CONNECTION_ERROR_COLOR = CrystalPalette.Statuses.red
val CONNECTION_ERROR_BACKGROUND = CrystalPalette.Statuses.red20

val CONNECTION_HIBERNATED_COLOR = CrystalPalette.Statuses.purple
val CONNECTION_HIBERNATED_BACKGROUND = CrystalPalette.Statuses.purple20

val CONNECTION_RESTARTING_COLOR = CrystalPalette.General.secondaryText
val CONNECTION_RESTARTING_BACKGROUND =
    ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)

/**
 * Initializing, activating, hibernating, deleting, created and inactive all alias the restarting
 * pair, so their colors are identical.
 */
val CONNECTION_INITIALIZING_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_INITIALIZING_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

val CONNECTION_ACTIVATING_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_ACTIVATING_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

val CONNECTION_UNHEALTHY_COLOR = CONNECTION_ERROR_COLOR
val CONNECTION_UNHEALTHY_BACKGROUND = CONNECTION_ERROR_BACKGROUND

val CONNECTION_HIBERNATING_COLOR =
    CONNECTION_RESTARTING_COLOR
val CONNECTION_HIBERNATING_BACKGROUND =
    CONNECTION_RESTARTING_BACKGROUND

val CONNECTION_DELETING_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_DELETING_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

val CONNECTION_DELETED_COLOR = CONNECTION_ERROR_COLOR
val CONNECTION_DELETED_BACKGROUND = CONNECTION_ERROR_BACKGROUND

val CONNECTION_FAILED_COLOR = CONNECTION_ERROR_COLOR
val CONNECTION_FAILED_BACKGROUND = CONNECTION_ERROR_BACKGROUND

/**
 * Failed-to-start pairs the red foreground with the neutral restarting background, unlike deleted
 * and failed, which use the full error pair.
 */
val CONNECTION_FAILED_TO_START_COLOR =CONNECTION_ERROR_COLOR
val CONNECTION_FAILED_TO_START_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

val CONNECTION_CREATED_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_CREATED_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

val CONNECTION_INACTIVE_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_INACTIVE_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

@Composable
private fun ConnectionStatusIcon(status: ConnectionStatus) {
    val targetIcon = ConnectionStatusIcon.Companion.of(status)
    // The font size's numeric value is used directly as dp, so a 12sp style gives a 12dp icon and
    // an 11dp spinner.
    val defaultSize = LocalTextStyle.current.fontSize.value.dp
    val connectingSize = (LocalTextStyle.current.fontSize.value - 1).dp
    when (targetIcon) {
        ConnectionStatusIcon.Active -> Icon(
            icon = Gateway.connectionActive,
            size = defaultSize,
        )

        ConnectionStatusIcon.Hibernated -> Icon(
            icon = Gateway.connectionHibernated,
            size = defaultSize,
        )

        ConnectionStatusIcon.Connecting -> CircularProgressIndicator(
            modifier = Modifier.size(connectingSize),
            color = LocalContentColor.current.copy(LocalContentAlpha.current),
            strokeWidth = 1.dp
        )

        ConnectionStatusIcon.Error -> Icon(
            icon = Gateway.connectionError,
            size = defaultSize,
        )

        // No icon is drawn in this case, leaving only the label in the row.
        ConnectionStatusIcon.NoIcon -> {}
    }
}

@Composable
private fun ConnectionStatusText(status: ConnectionStatus) {
    val i18n = LocalI18n.current
    // Localized once, when first composed; later text changes arrive only through the effect
    // below. A change of i18n alone does not re-localize, because the effect is keyed only on
    // status.text.
    var textState by remember { mutableStateOf(status.text.localize(i18n)) }

    FadeInOut(
        visible = !status.isActive,
        enter = fadeIn(defaultTween()) + expandHorizontally(defaultTween()),
        exit = fadeOut(defaultTween()) + shrinkHorizontally(defaultTween()),
    ) {
        Text(textState)
    }

    // A new status.text restarts this effect and cancels any pending delay, so only the latest
    // text is stored.
    LaunchedEffect(status.text) {
        val finalText = status.text.localize(i18n)
        // When the status turns active the label fades out; update its text only after a short delay.
        if (status.isActive) {
            delay(250)
        }
        textState = finalText
    }
}

@Composable
fun ConnectionStatus(
    status: ConnectionStatus,
    modifier: Modifier = Modifier
) {
    // Both colors are read through current and animated with defaultTween, so switching status
    // cross-fades instead of jumping.
    val finalContentColor by animateColorAsState(status.color.current, defaultTween())
    val finalBackgroundColor by animateColorAsState(status.background.current, defaultTween())
    // The padding is narrower when active, matching the hidden label.
    val finalHorizontalPadding by animateDpAsState(if (status.isActive) 0.5.unit else 0.75.unit, defaultTween())

    // body3 is provided here, so the icon and spinner sizes in ConnectionStatusIcon derive from
    // this style.
    WithContentColor(finalContentColor, LocalTextStyle provides MaterialTheme.typography.body3) {
        HorizontalZebra(
            modifier = modifier
                .background(finalBackgroundColor, RoundedCornerShape(11.dp))
                .padding(horizontal = finalHorizontalPadding)
                .height(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            spacing = 3.dp
        ) {
            ConnectionStatusIcon(status)
            ConnectionStatusText(status)
        }
    }
}
