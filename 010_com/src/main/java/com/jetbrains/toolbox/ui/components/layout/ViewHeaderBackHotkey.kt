/*
 * Renders a header back link and also binds the back hotkey, so a click and the key press both
 * navigate back.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.fus.FusEnums
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigateBack

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.BoxWithHotkey
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Expand as expand

@Composable
private fun ViewHeaderBackHotkey(navigator: Navigator, i18n: I18n) {
  // The hotkey and the link show the same localized back label. Only the hotkey path tags
  // navigation with FusEnums.UIGenerator.HOTKEY. A click calls back() without that argument.
  BoxWithHotkey(NavigateBack, navigator.backLabel.localize(i18n), tryNavigateBack = { navigator.back(generatedBy = FusEnums.UIGenerator.HOTKEY) }) {
    // The expand icon is turned by -180 degrees and shifted 6 dp to sit beside the label.
    Link(
      navigator.backLabel.localize(i18n),
      Modifier.padding(start = 15.dp),
      onClick = { navigator.back() },
      icon = Icon.expand,
      iconSize = 12.dp,
      iconModifier = Modifier.offset(x = 6.dp).rotate(-180f)
    )
  }
}
