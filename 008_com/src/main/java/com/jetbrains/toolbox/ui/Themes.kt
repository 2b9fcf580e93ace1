/*
 * Defines light and dark Material colour palettes and two composable theme wrappers that apply
 * them. UiTheme reads the settings from LocalSettingsManager as Compose state, so flipping the
 * internal gateway flag recomposes it and switches themes. One path uses GatewayTheme, which pairs
 * these palettes with Crystal typography, the Crystal ripple configuration and
 * GatewayListItemIndication. The other uses CrystalTheme with ListItemIndication. Both paths pass
 * isDark and wrap content, so everything inside sees the chosen colours and composition locals.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.material.LocalRippleConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.components.layout.GatewayListItemIndication
import com.jetbrains.toolbox.ui.components.layout.ListItemIndication
import org.jetbrains.crystal.decorations.CrystalRippleTheme
import org.jetbrains.crystal.theme.CrystalTheme
import org.jetbrains.crystal.theme.defaultTypography as crystalTypography

val GatewayLightTheme: Colors = lightColors(
  primary = Color(0xFF4682FA),
  primaryVariant = Color(0xFF4682FA),
  secondary = Color(0xFF315FBD),
  secondaryVariant = Color(0xFF315FBD),
  background = Color(0xFFF0F0F0),
  surface = Color(0xFFF0F0F0),

  error = GATEWAY_ERROR_COLOR.light,
  onPrimary = Color.White.copy(alpha = 0.93f),
  onSecondary = Color.White.copy(alpha = 0.93f),
  onBackground = Color.Black.copy(alpha = 0.87f),
  onSurface = Color.Black.copy(alpha = 0.87f),
  onError = GATEWAY_ERROR_COLOR.light
)

val GatewayDarkTheme: Colors = darkColors(
  primary = Color(0xFF167DFF),
  primaryVariant = Color(0xFF167DFF),
  secondary = Color(0xFF4CA6FF),
  background = Color(0xFF1F2326),
  surface = Color(0xFF1F2326),
  error = GATEWAY_ERROR_COLOR.dark,
  onPrimary = Color.White.copy(alpha = 0.93f),
  onSecondary = Color.White.copy(alpha = 0.93f),
  onBackground = Color.White.copy(alpha = 0.93f),
  onSurface = Color.White.copy(alpha = 0.93f),
  onError = GATEWAY_ERROR_COLOR.dark
)

/**
 * With isDark left at its default of false, GatewayLightTheme is used.
 */
@Composable
fun GatewayTheme(isDark: Boolean = false, content: @Composable () -> Unit) {
  // The providers sit inside MaterialTheme's content because MaterialTheme supplies its own
  // indication and ripple locals; placed outside, those would override these values for content.
  MaterialTheme(
    colors = if (isDark) GatewayDarkTheme else GatewayLightTheme,
    typography = crystalTypography,
    content = {
      CompositionLocalProvider(
        LocalRippleConfiguration provides CrystalRippleTheme.configuration(),
        LocalIndication provides GatewayListItemIndication,
        content = content
      )
    }
  )
}

@Composable
fun UiTheme(isDark: Boolean = false, content: @Composable () -> Unit) {
  // collectAsState subscribes during composition, so reading value here recomposes UiTheme
  // whenever the settings flow emits.
  val settings = LocalSettingsManager.current.settings.collectAsState().value
  if (settings.internal.gateway) {
    GatewayTheme(isDark, content)
  } else {
    // Nested inside CrystalTheme so that ListItemIndication replaces any indication CrystalTheme
    // provides for this content.
    CrystalTheme(isDark) {
      CompositionLocalProvider(
        LocalIndication provides ListItemIndication,
        content = content
      )
    }
  }
}
