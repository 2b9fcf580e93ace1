/*
 * Renders status messages for progress, update checks, warnings and errors as bordered islands,
 * with an icon placed beside the caller's content. Each public composable picks an icon and an
 * accent color, then hands off to the private Message, which places the icon and then the content
 * inside an Island. The warning and error variants read one shared ThemeColor each, at
 * composition, for both the border and the icon tint. DynamicWarningMessage adds a fade with
 * vertical expand and shrink around WarningMessage, driven by its visible flag.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.error
import com.jetbrains.toolbox.platform.images.assets.vector.warning
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

@Composable
fun CwmProgressMessage(
    item: NotificationManagerImpl.Companion.CWMNotification.ProgressItem,
    modifier: Modifier = Modifier,
    onCancel: () -> Unit
) {
  // The translator comes from the composition local, so the Cancel label follows the current
  // composition's locale.
  val i18n = LocalI18n.current
  // The spinner is 2 units wide, the same as MessageIcon's default size, so progress and warning
  // or error messages line up.
  Message(icon = { CircularProgressIndicator(Modifier.size(2.unit)) },
      modifier = modifier,
      paddingValues = PaddingValues(1.5.unit),
      borderColor = CrystalPalette.Blues.primaryAccent.current
  ) {
    VerticalZebra(0.5.unit) {
      // The shown text is whatever ProgressItem's toString produces.
      Text(item.toString())
      // The button only invokes onCancel; removing the message is up to the caller.
      TextButton(onClick = onCancel) {
        Text(i18n.tr("Cancel"))
      }
    }
  }
}

@Composable
fun CheckingForUpdatesMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings) {
  val i18n = LocalI18n.current
  Message(
    icon = { CircularProgressIndicator(Modifier.size(2.unit)) },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = CrystalPalette.Blues.primaryAccent.current
  ) {
    Text(i18n.tr("Checking for updates…"))
  }
}

@Composable
fun WarningMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, content: @Composable () -> Unit) {
  Message(
    icon = { WarningMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = DefaultWarningMessageAccent.current,
    content = content
  )
}

@Composable
fun DynamicWarningMessage(visible: Boolean, modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, content: @Composable () -> Unit) {
  // Callers should keep this in the tree and toggle visible rather than removing it, so that the
  // expand and shrink transitions can run.
  MessageAnimatedVisibility(visible = visible) {
    WarningMessage(modifier, paddingValues, content)
  }
}

@Composable
fun ErrorMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, content: @Composable () -> Unit) {
  Message(
    icon = { ErrorMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = DefaultErrorMessageAccent.current,
    content = content
  )
}


/**
 * @param borderColor если не задан, то борлда не будет
 */
@Composable
private fun Message(icon: @Composable () -> Unit, modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, borderColor: Color = Color.Unspecified, content: @Composable () -> Unit) {
  // Every caller in this file passes an explicit border color.
  Island(modifier = modifier, innerPadding = paddingValues, borderColor = borderColor
  ) {
    HorizontalZebra(1.unit) {
      // The icon is emitted before the content, so it comes first in the HorizontalZebra.
      icon()
      content()
    }
  }
}

@Composable
private fun MessageAnimatedVisibility(
  visible: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable AnimatedVisibilityScope.() -> Unit
) {
  FadeInOut(
    visible = visible,
    modifier = modifier,
    enterTransition = defaultVerticalExpandTransition,
    exitTransition = defaultVerticalShrinkTransition,
    content = content
  )
}

@Composable
internal fun WarningMessageIcon() {
  // The tint uses the same accent as WarningMessage's border, so changing
  // DefaultWarningMessageAccent recolors both.
  MessageIcon(Gateway.warning, DefaultWarningMessageAccent.current)
}

@Composable
internal fun ErrorMessageIcon() {
  // The same pairing applies here: the error icon tint and ErrorMessage's border both read
  // DefaultErrorMessageAccent.
  MessageIcon(Gateway.error, DefaultErrorMessageAccent.current)
}

@Composable
private fun MessageIcon(imageVector: ImageVector, tint: Color, imageSize: Dp = 2.unit) {
  Icon(
    vector = imageVector,
    size = imageSize,
    tint = tint
  )
}

private val DefaultWarningMessageAccent: ThemeColor = CrystalPalette.Statuses.yellow
private val DefaultErrorMessageAccent: ThemeColor = CrystalPalette.Statuses.red
/**
 * PaddingValues(horizontal, vertical) gives 1.5 units on the left and right and 1.75 units on the
 * top and bottom, whereas CwmProgressMessage uses 1.5 units on all four sides.
 */
private val DefaultMessagePaddings = PaddingValues(1.5.unit, 1.75.unit)
