package com.jetbrains.toolbox.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StateColor
import com.jetbrains.toolbox.api.remoteDev.states.ThemedColor
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The kit's form of a theme colour: "#RRGGBB" with its opacity, for the light and the dark theme.
 */
fun com.jetbrains.toolbox.platform.ui.theme.ThemeColor.asCrystalThemeColor(): ThemeColor =
  ThemeColor(light.asComposeColor(), dark.asComposeColor())

/**
 * The kit's form of a plugin API colour, whose light and dark values are ARGB.
 */
fun ThemedColor.toThemeColor(): ThemeColor = ThemeColor(Color(light), Color(dark))

private fun com.jetbrains.toolbox.platform.ui.theme.Color.asComposeColor(): Color =
  Color(("FF" + hex.trimStart('#')).toLong(16)).copy(alpha = opacity)

/**
 * The colours of the standard environment states, taken from the kit's status colours: green for
 * a running environment, red for a failing one, yellow for one on its way, grey for one that is
 * stopped or gone.
 */
object EnvironmentStateColorPaletteImpl : EnvironmentStateColorPalette {
  private val running = stateColor(CrystalPalette.Statuses.greenText, CrystalPalette.Statuses.greenBackground)
  private val failing = stateColor(CrystalPalette.Statuses.redText, CrystalPalette.Statuses.redBackground)
  private val changing = stateColor(CrystalPalette.Statuses.yellowText, CrystalPalette.Statuses.yellowBackground)
  private val stopped = stateColor(CrystalPalette.General.secondaryText, CrystalPalette.General.hover)

  override fun getColor(state: StandardRemoteEnvironmentState): StateColor = when (state) {
    StandardRemoteEnvironmentState.Active -> running
    StandardRemoteEnvironmentState.Unreachable,
    StandardRemoteEnvironmentState.Error,
    StandardRemoteEnvironmentState.Unhealthy,
    StandardRemoteEnvironmentState.Failed,
    StandardRemoteEnvironmentState.FailedToStart -> failing
    StandardRemoteEnvironmentState.Hibernating,
    StandardRemoteEnvironmentState.Restarting,
    StandardRemoteEnvironmentState.Initializing,
    StandardRemoteEnvironmentState.Activating,
    StandardRemoteEnvironmentState.Created,
    StandardRemoteEnvironmentState.Deleting,
    StandardRemoteEnvironmentState.PreparingTool -> changing
    StandardRemoteEnvironmentState.Inactive,
    StandardRemoteEnvironmentState.Hibernated,
    StandardRemoteEnvironmentState.Deleted -> stopped
  }

  private fun stateColor(foreground: ThemeColor, background: ThemeColor) =
    StateColor(foreground.asThemedColor(), background.asThemedColor())

  private fun ThemeColor.asThemedColor() =
    ThemedColor(light.toArgb().toLong() and 0xFFFFFFFFL, dark.toArgb().toLong() and 0xFFFFFFFFL)
}
