package com.jetbrains.toolbox.api.remoteDev.states

/**
 * A colour as ARGB, one for the light theme and one for the dark.
 */
data class ThemedColor(val light: Long, val dark: Long)

/**
 * The colours a state is drawn in: its label and icon, and the badge behind them.
 */
data class StateColor(val foregroundColor: ThemedColor, val backgroundColor: ThemedColor)

/**
 * The host's colours for its standard states, so that a provider's own states can match them.
 */
interface EnvironmentStateColorPalette {
  fun getColor(state: StandardRemoteEnvironmentState): StateColor
}
