/*
 * Builds a row-scoped demo in which a LinkButton flips a remembered boolean, and an ErrorMessage
 * below it shows or hides the lambda_81 content according to that flag.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.ErrorMessage

import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.geometry.unit

internal object ComposableSingletonsKitchenSink81 {
  @JvmField
  public var lambda_82: @Composable RowScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier) {
      // The flag is remembered so it keeps its value across recompositions, and it starts false,
      // so the message stays hidden until the first click.
      val displayError = remember {
                mutableStateOf(false)
              }
      // The click lambda is remembered with the state holder as its key, so the same instance is
      // reused while that holder stays the same.
      LinkButton(
        text = "Toggle error message",
        onClick = remember(displayError) {
          { displayError.value = !displayError.value }
        },
      )
      Spacer(Modifier.height(1.unit))
      ErrorMessage(
        visible = displayError.value,
        messageContent = ComposableSingletonsKitchenSink.lambda_81,
      )
    }
  }
}
