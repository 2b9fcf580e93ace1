/*
 * Renders a connection state as a small rounded badge that holds a status icon and a text label,
 * tinted for that state. Each state has a foreground ThemeColor and a background ThemeColor, each
 * with light and dark variants. Most states reuse the active, error, hibernated or restarting
 * pair. The public ConnectionStatus provides the status's colors and a body3 text style through
 * composition locals. The private row then reads the background local, and ConnectionStatusIcon
 * reads the text size and content color.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.GATEWAY_ACTIVE_COLOR
import com.jetbrains.toolbox.ui.GATEWAY_ERROR_COLOR
import com.jetbrains.toolbox.ui.GATEWAY_HIBERNATED_COLOR
import com.jetbrains.toolbox.ui.GATEWAY_SECONDARY_TEXT_COLOR
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.connectionActive
import com.jetbrains.toolbox.platform.images.assets.vector.connectionError
import com.jetbrains.toolbox.platform.images.assets.vector.connectionHibernated
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.geometry.unit

val CONNECTION_ACTIVE_COLOR = GATEWAY_ACTIVE_COLOR
/**
 * The background is the same hue at 20% alpha in both the light and dark variants, so it sits as a
 * faint wash behind the full-strength foreground.
 */
val CONNECTION_ACTIVE_BACKGROUND = ThemeColor(
  GATEWAY_ACTIVE_COLOR.light.copy(alpha = 0.2f),
  GATEWAY_ACTIVE_COLOR.dark.copy(alpha = 0.2f),
)

val CONNECTION_ERROR_COLOR = GATEWAY_ERROR_COLOR
val CONNECTION_ERROR_BACKGROUND = ThemeColor(
  GATEWAY_ERROR_COLOR.light.copy(alpha = 0.2f),
  GATEWAY_ERROR_COLOR.dark.copy(alpha = 0.2f),
)

val CONNECTION_HIBERNATED_COLOR = GATEWAY_HIBERNATED_COLOR
val CONNECTION_HIBERNATED_BACKGROUND = ThemeColor(
  GATEWAY_HIBERNATED_COLOR.light.copy(alpha = 0.2f),
  GATEWAY_HIBERNATED_COLOR.dark.copy(alpha = 0.2f),
)

val CONNECTION_RESTARTING_COLOR = GATEWAY_SECONDARY_TEXT_COLOR
/**
 * This pair is not derived from its foreground: it uses a fixed dark tint at 6% alpha in the light
 * theme and white at 7% in the dark theme.
 */
val CONNECTION_RESTARTING_BACKGROUND = ThemeColor(
  Color(0xFF1D273D).copy(alpha = 0.06f),
  Color.White.copy(alpha = 0.07f),
)

/**
 * The remaining states are aliases. In-progress and idle states share the restarting pair, and
 * unhealthy, deleted and failed share the error pair.
 */
val CONNECTION_INITIALIZING_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_INITIALIZING_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND
val CONNECTION_ACTIVATING_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_ACTIVATING_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND
val CONNECTION_UNHEALTHY_COLOR = CONNECTION_ERROR_COLOR
val CONNECTION_UNHEALTHY_BACKGROUND = CONNECTION_ERROR_BACKGROUND
val CONNECTION_HIBERNATING_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_HIBERNATING_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND
val CONNECTION_DELETING_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_DELETING_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND
val CONNECTION_DELETED_COLOR = CONNECTION_ERROR_COLOR
val CONNECTION_DELETED_BACKGROUND = CONNECTION_ERROR_BACKGROUND
val CONNECTION_FAILED_COLOR = CONNECTION_ERROR_COLOR
val CONNECTION_FAILED_BACKGROUND = CONNECTION_ERROR_BACKGROUND
val CONNECTION_FAILED_TO_START_COLOR = CONNECTION_ERROR_COLOR
/**
 * This state pairs the error foreground with the neutral restarting background rather than the
 * error background.
 */
val CONNECTION_FAILED_TO_START_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND
val CONNECTION_CREATED_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_CREATED_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND
val CONNECTION_INACTIVE_COLOR = CONNECTION_RESTARTING_COLOR
val CONNECTION_INACTIVE_BACKGROUND = CONNECTION_RESTARTING_BACKGROUND

/**
 * Defaults to transparent. Only the public ConnectionStatus provides a real value before the
 * private row reads it.
 */
private val LocalBackgroundColor = compositionLocalOf { Color.Transparent }

// Draws the icon registered for the given id; "connection-loading" shows a spinner instead.
@Composable
private fun CustomIcon(id: String, size: Dp) {
  if (id == "connection-loading") {
    CircularProgressIndicator(
      modifier = Modifier.size(size),
      color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
      strokeWidth = 1.dp
    )
  } else {
    // An id missing from the map draws nothing, so the badge keeps only the spacer and the label.
    iconById[id]?.let {
      Icon(it, null, size)
    }
  }
}

/**
 * Holds three ids. Any other id, apart from the loading id handled above, renders no icon.
 */
private val iconById = mapOf(
  "connection-active" to Gateway.connectionActive,
  "connection-error" to Gateway.connectionError,
  "connection-hibernated" to Gateway.connectionHibernated
)

@Composable
internal fun ConnectionStatusIcon(status: ConnectionStatus) {
  // The icon is one unit smaller than the current font size. For example, 13 sp text gives a 12.dp
  // icon. The raw number is reused as dp without density conversion.
  val size = (LocalTextStyle.current.fontSize.value - 1f).dp
  // Listed states are mapped explicitly, and any other status falls through to the lookup by its
  // iconId.
  when (status) {
    ConnectionStatus.Active, ConnectionStatus.Connected, ConnectionStatus.NoAgent -> Icon(
      Gateway.connectionActive,
      null,
      size
    )

    ConnectionStatus.Error, ConnectionStatus.Unreachable, ConnectionStatus.Unhealthy, ConnectionStatus.Deleted, ConnectionStatus.Failed, ConnectionStatus.FailedToStart, ConnectionStatus.Inactive -> Icon(
      Gateway.connectionError,
      null,
      size
    )

    ConnectionStatus.Hibernated -> Icon(
      Gateway.connectionHibernated,
      null,
      size
    )

    // In-progress states show a thin spinner. It rebuilds the translucent foreground from content
    // color plus content alpha, because the provider split them apart.
    ConnectionStatus.Restarting, ConnectionStatus.Initializing, ConnectionStatus.Connecting, ConnectionStatus.Activating, ConnectionStatus.Hibernating, ConnectionStatus.Deleting, ConnectionStatus.Created -> CircularProgressIndicator(
      modifier = Modifier.size(size),
      color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
      strokeWidth = 1.dp
    )

    else -> CustomIcon(status.iconId, size)
  }
}

/**
 * The height is fixed at 18dp, and the 11dp radius exceeds half of it, so the ends render fully
 * rounded.
 */
@Composable
private fun ConnectionStatus(
  iconContent: @Composable () -> Unit,
  textContent: @Composable () -> Unit,
) = Row(
  modifier = Modifier
    .background(LocalBackgroundColor.current, RoundedCornerShape(11.dp))
    .padding(horizontal = .75.unit)
    .height(18.dp),
  verticalAlignment = Alignment.CenterVertically,
) {
  iconContent()
  // Fixed 3dp gap between the icon and the label.
  Spacer(Modifier.width(3.dp))
  textContent()
}

/**
 * The foreground is split into an opaque color and a separate alpha, because Material Text and the
 * spinner recombine LocalContentColor with LocalContentAlpha.
 */
@Composable
fun ConnectionStatus(status: ConnectionStatus) = CompositionLocalProvider(
  LocalContentColor provides status.color.current.copy(alpha = 1f),
  LocalContentAlpha provides status.color.current.alpha,
  LocalBackgroundColor provides status.background.current,
  LocalTextStyle provides MaterialTheme.typography.body3,
) {
  // This resolves to the private overload through its two lambda parameters, which now run inside
  // the provided locals.
  ConnectionStatus(
    iconContent = { ConnectionStatusIcon(status) },
    textContent = { Text(status.label) },
  )
}
