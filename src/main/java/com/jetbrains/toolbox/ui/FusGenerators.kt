package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.fus.FusEnums
import org.jetbrains.crystal.EventGenerator

/**
 * The usage-statistics name of the input that produced a UI event.
 */
fun EventGenerator.toFusUIGenerator(): FusEnums.UIGenerator = when (this) {
  EventGenerator.Mouse -> FusEnums.UIGenerator.MOUSE
  EventGenerator.Keyboard -> FusEnums.UIGenerator.KEYBOARD
  EventGenerator.Hotkey -> FusEnums.UIGenerator.HOTKEY
  EventGenerator.UserInput -> FusEnums.UIGenerator.USER_INPUT
  EventGenerator.WindowFocus -> FusEnums.UIGenerator.WINDOW_ACTIVATION
}
