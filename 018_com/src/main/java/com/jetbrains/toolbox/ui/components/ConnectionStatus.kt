/*
 * Draws a pill-shaped connection indicator, an icon and a label on a rounded background, and
 * animates the switch between statuses. The public composable animates the content color,
 * background color and horizontal padding toward the values of the current status. It also
 * provides the body3 text style, which the icon reads to size itself, then places the icon and
 * label side by side. The label hides while the status is active and keeps its previous text
 * briefly, so the fade-out still shows the old words.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.CircularProgressIndicator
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

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.connectionActive as ConnectionActive
import com.jetbrains.toolbox.platform.images.assets.vector.connectionHibernated as ConnectionHibernated
import com.jetbrains.toolbox.platform.images.assets.vector.error as Error
import com.jetbrains.toolbox.platform.images.assets.vector.offline as Offline

import kotlinx.coroutines.delay

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

@Composable
fun ConnectionStatus(status: ConnectionStatus, modifier: Modifier = Modifier) {
  val finalContentColor by animateColorAsState(status.color.current, defaultTween())
  val finalBackgroundColor by animateColorAsState(status.background.current, defaultTween())
  // Active statuses hide the label, so the pill uses tighter padding (0.5 unit instead of 0.75)
  // around the icon alone.
  val finalHorizontalPadding by animateDpAsState(if (status.isActive) 0.5.unit else 0.75.unit, defaultTween())

  // The text style provided here is what ConnectionStatusIcon reads through LocalTextStyle to size
  // its icon.
  WithContentColor(finalContentColor, LocalTextStyle provides MaterialTheme.typography.body3) {
    HorizontalZebra(
      spaceBetweenHorizontal = 3.dp,
      modifier = modifier
        .background(finalBackgroundColor, RoundedCornerShape(11.dp))
        .padding(horizontal = finalHorizontalPadding)
        .height(18.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      ConnectionStatusIcon(status)
      ConnectionStatusText(status)
    }
  }
}

@Composable
private fun ConnectionStatusIcon(status: ConnectionStatus) {
  // The icon size copies the font size number as dp: a 12 sp font gives a 12 dp icon and an 11 dp
  // spinner.
  val defaultSize = LocalTextStyle.current.fontSize.value.dp
  val connectingSize = (LocalTextStyle.current.fontSize.value - 1f).dp

  when(status.icon) {
    EnvironmentStateIcons.Active -> {
      Icon(Gateway.ConnectionActive, size = defaultSize)
    }
    EnvironmentStateIcons.Connecting -> {
      CircularProgressIndicator(
        modifier = Modifier.size(connectingSize),
        color = LocalContentColor.current.copy(LocalContentAlpha.current),
        strokeWidth = 1.dp
      )
    }
    EnvironmentStateIcons.Error -> {
      Icon(Gateway.Error, size = defaultSize)
    }
    EnvironmentStateIcons.Hibernated -> {
      Icon(Gateway.ConnectionHibernated, size = defaultSize)
    }
    EnvironmentStateIcons.Offline -> {
      Icon(Gateway.Offline, size = defaultSize)
    }
    // With no icon, the row holds only the label.
    EnvironmentStateIcons.NoIcon -> {}
  }
}

@Composable
private fun ConnectionStatusText(status: ConnectionStatus) {
  val i18n = LocalI18n.current

  val animatedVisibility = !status.isActive
  // The text is localized once at first composition; after that, only the effect below updates it,
  // so it can lag behind status.text.
  var textState by remember { mutableStateOf(localize(status.text, i18n)) }

  FadeInOut(animatedVisibility, enter = fadeIn(defaultTween()) + expandHorizontally(defaultTween()), exit = fadeOut(defaultTween()) + shrinkHorizontally(defaultTween())) { Text(textState) }

  // The effect restarts only when status.text changes; a change in isActive with the same text
  // does not rerun it.
  LaunchedEffect(status.text) {
    val finalText = localize(status.text, i18n)
    if (status.isActive) {
      // delay disappearing
      delay(250)
      textState = finalText
    } else {
      // When the status is inactive, the label is entering or already shown, so the new text is
      // set at once.
      textState = finalText
    }
  }
}
