/*
 * Shows a link that opens the onboarding screen through the composition's navigator, next to a
 * checkbox. When the checkbox is ticked, onboarding state is reset through the onboarding manager
 * before navigating.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.ui.LocalOnboardingManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

object ComposableSingletonsKitchenSink55 {
  @JvmField
  val onboardingDemo: @Composable RowScope.() -> Unit =
      {
        val navigator = LocalNavigator.current
        val onboardingManager = LocalOnboardingManager.current
        var needReset by remember { mutableStateOf(false) }
        HorizontalZebra(1.unit) {
          // The reset runs before navigate, so the onboarding screen starts from cleared state;
          // needReset starts false and is remembered across recompositions.
          LinkButton(onClick = {
              if (needReset) {
                onboardingManager.reset()
              }
              navigator.navigate(Screen.Onboarding)
            }, text = "Onboarding demo")
          Checkbox(
            checked = needReset,
            onCheckedChange = { needReset = it },
            label = "Reset",
          )
        }
      }
}
