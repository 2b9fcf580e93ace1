/*
 * Draws a small rounded status pill for a remote environment connection: an icon, then a label
 * that hides while the connection is active. The colour constants give each state a foreground and
 * background pair, and most states reuse the neutral restarting pair or the red error pair. The
 * first ConnectionStatus overload turns a ConnectionStatus into plain colours, localized text and
 * an icon lambda, then passes them to the second overload. That overload animates colour and
 * padding changes, sets the text style and lays out the content. ConnectionStatusText keeps its
 * own copy of the label, so a label change can be held back while the label fades out.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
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
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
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

val CONNECTION_FAILED_TO_START_COLOR =CONNECTION_ERROR_COLOR
/**
 * This mixes the red error foreground with the neutral restarting background, unlike the other
 * failure states, which take both colours from the error pair.
 */
val CONNECTION_FAILED_TO_START_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

val CONNECTION_CREATED_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_CREATED_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

val CONNECTION_INACTIVE_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_INACTIVE_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

@Composable
fun ConnectionStatus(
  status: ConnectionStatus,
  modifier: Modifier = Modifier
) {
  // The locale holder is read during composition because localize needs it to turn the status text
  // key into a display string.
  val i18n = LocalI18n.current

  ConnectionStatus(
    color = status.color.current,
    background = status.background.current,
    text = status.text.localize(i18n),
    icon = { size: Dp, tint: Color ->
      ConnectionStatusIcon(
        icon = status.icon,
        size = size,
        tint = tint
      )
    },
    isActive = status.isActive,
    modifier = modifier
  )
}

@Composable
fun ConnectionStatus(
  color: Color,
  background: Color,
  text: String,
  icon: @Composable (Dp, Color) -> Unit,
  isActive: Boolean,
  modifier: Modifier = Modifier
) {
  // When the status changes, these animate from the old colours to the new targets instead of
  // jumping; the same tween is reused for all three values.
  val finalContentColor by animateColorAsState(color, animationSpec = defaultTween())
  val finalBackgroundColor by animateColorAsState(background, animationSpec = defaultTween())
  // Active pills get the smaller of the two horizontal paddings, since their label is hidden and
  // only the icon remains.
  val finalHorizontalPadding by animateDpAsState(
    targetValue = if (isActive) 0.5.unit else 0.75.unit,
    animationSpec = defaultTween()
  )

  // The body3 style provided here is read by ConnectionStatusContent to size the icon, so the icon
  // must be composed inside this block.
  WithContentColor(color = finalContentColor, LocalTextStyle provides MaterialTheme.typography.body3) {
    // The background comes before the padding, so the padding falls inside the coloured shape. A
    // corner radius of 11 dp on an 18 dp tall pill is more than half the height, so both ends are
    // fully round.
    val styledModifier = modifier
      .background(finalBackgroundColor, RoundedCornerShape(size = 11.dp))
      .padding(horizontal = finalHorizontalPadding)

    HorizontalZebra(
      spacing = 3.dp,
      alignment = Alignment.CenterVertically,
      modifier = styledModifier.height(18.dp)
    ) {
      ConnectionStatusContent(
        icon = icon,
        text = text,
        isActive = isActive,
        contentColor = finalContentColor
      )
    }
  }
}

// The icon, drawn at the text size in the content colour, then the label, which hides while active.
@Composable
private fun ConnectionStatusContent(
  icon: @Composable (Dp, Color) -> Unit,
  text: String,
  isActive: Boolean,
  contentColor: Color
) {
  // The font size's number is reused as dp, so a 12 sp style gives a 12 dp icon.
  icon(LocalTextStyle.current.fontSize.value.dp, contentColor)
  ConnectionStatusText(text = text, animated = isActive)
}

@Composable
private fun ConnectionStatusIcon(
  icon: EnvironmentStateIcons,
  size: Dp,
  tint: Color
) {
  // The spinner is drawn 1 dp smaller than the other icons; with a 12 dp size it becomes 11 dp.
  val connectingSize = size - 1.dp
  when (icon) {
    EnvironmentStateIcons.Active -> {
      Icon(key = GenericImageKeys.ConnectionActive, size = size, tint = tint)
    }

    EnvironmentStateIcons.Connecting -> {
      CircularProgressIndicator(
        modifier = Modifier.size(connectingSize),
        color = tint,
        strokeWidth = 1.dp
      )
    }

    EnvironmentStateIcons.Error -> {
      Icon(key = GenericImageKeys.Error, size = size, tint = tint)
    }

    EnvironmentStateIcons.Hibernated -> {
      Icon(key = GenericImageKeys.ConnectionHibernated, size = size, tint = tint)
    }

    EnvironmentStateIcons.Offline -> {
      Icon(key = GenericImageKeys.Offline, size = size, tint = tint)
    }

    EnvironmentStateIcons.NoIcon -> {
      // Do nothing
    }
  }
}

@Composable
internal fun ConnectionStatusText(text: String, animated: Boolean) {
  // The shown label is seeded once with the first text and is later changed only by the effect
  // below.
  var textState by remember { mutableStateOf(text) }

  // The label is visible only when not animated, so it fades and shrinks away while the connection
  // is active and expands back otherwise.
  FadeInOut(
    visible = !animated,
    enter = fadeIn(animationSpec = defaultTween()) + expandHorizontally(animationSpec = defaultTween()),
    exit = fadeOut(animationSpec = defaultTween()) + shrinkHorizontally(animationSpec = defaultTween())
  ) {
    Text(textState)
  }

  // The block is rebuilt whenever text or animated changes. Because the block is a key of the
  // LaunchedEffect, any change relaunches it and cancels a pending delayed update.
  val block = remember(
    text,
    animated
  ) {
    val finalText: String = text
    val block: suspend CoroutineScope.() -> Unit = {
      if (animated) {
        // When becoming active, the old label keeps showing for 250 ms while it fades out, and
        // only then takes the new text. If another change arrives within that window, this write
        // is cancelled.
        delay(250)
        textState = finalText
      } else {
        textState = finalText
      }
    }
    block
  }

  LaunchedEffect(text, block)
}
