/*
 * Renders one button per FormFields entry, skipping None, in the order of the enum's declaration.
 * Clicking a button uses the navigator passed in to open the Settings screen with that entry's
 * group selected.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Button

/**
 * The navigator is captured at construction, so every button reuses this instance instead of
 * reading one from the composition.
 */
internal class ComposableSingletonsKitchenSink57_1_1 constructor(
  private val navigator: Navigator,
) {
  /**
   * The button text comes from each entry's readableName.
   */
  @JvmField
  val formFieldButtons: @Composable RowScope.() -> Unit =
      {
        FormFields.entries.filterNot { it == FormFields.None }.map { form ->
            Button(
              onClick = {
                navigator.navigate(Screen.Settings(selectGroup = form))
              },
              text = form.readableName,
            )
          }
      }
}
