/*
 * Renders a back link that reacts both to a click and to the NavigateBack hotkey, and reports
 * which input fired it. NavigateBackLink takes the navigator's back label and back action from
 * composition and hands them to BackLink, where both input paths call the same onClick, each with
 * a different UIGenerator.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.assets.vector.chevronRight
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import org.jetbrains.crystal.hotkeys.BoxWithHotkey
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

/**
 * The UIGenerator given to the callback goes on to navigator.back, so the navigator learns whether
 * mouse or hotkey caused the move.
 */
val NavigateBackLink: @Composable () -> Unit = {
  val navigator = LocalNavigator.current
  BackLink(navigator.backLabel, onClick = { navigator.back(uiGenerator = it) })
}

@Composable
fun BackLink(label: LocalizableString = trl("Back"), onClick: (FusEnums.UIGenerator) -> Unit) {
  val i18n = LocalI18n.current
  // Keying remember on onClick keeps each wrapper lambda stable across recompositions and rebuilds
  // it only when onClick changes.
  BoxWithHotkey(NavigateBack, label.localize(i18n), action = remember(onClick) { { onClick(FusEnums.UIGenerator.HOTKEY) } }) {
    Link(
      text = label.localize(i18n),
      modifier = Modifier.padding(start = 14.dp),
      leadingIcon = chevronRight,
      leadingIconSize = 2.unit,
      // the right chevron is turned around so it points back
      leadingIconModifier = Modifier.offset(x = 6.dp).rotate(-180f),
      onClick = remember(onClick) { { onClick(FusEnums.UIGenerator.MOUSE) } }
    )
  }
}
