/*
 * Builds a demo row for trying out the snackbar manager from the composition's
 * LocalSnackbarManager. One text field supplies the message, and a set of buttons call different
 * show methods on the manager. The dismissal callbacks schedule a reset of the local info state
 * through a coroutine scope tied to this composition. Two checkboxes drive the text-only call and
 * the manager's persistence flag.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import androidx.compose.material.Text
import org.jetbrains.crystal.TextField
import org.jetbrains.crystal.TextFieldStyle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Holds one composable lambda in a singleton so every caller shares the same instance; it must be
 * invoked inside a Row because it is typed as a RowScope extension.
 */
object ComposableSingletonsKitchenSink54 {
  /**
   * JvmField exposes the lambda as a plain static field to Java callers instead of through a
   * getter.
   */
  @JvmField
  val snackbarDemo: @Composable RowScope.() -> Unit =
    {
        val snackbarManager = LocalSnackbarManager.current
        val defaultText = "Snackbar text"
        val scope = rememberCoroutineScope()
        var textOnlyCheckedState by remember { mutableStateOf(false) }
        var snackbarText by remember { mutableStateOf(TextFieldValue("")) }
        var info by remember { mutableStateOf<SnackbarInfo?>(null) }
        VerticalZebra(1.unit) {
          // The weight modifier on the text field below comes from this Row's scope and makes the
          // field fill the row's remaining width.
          Row(
            modifier = Modifier.padding(all = 8.dp)
          ) {
            // The field's value is kept in remembered state, so typed text survives recomposition;
            // an empty field shows the placeholder, and each button then sends the default text
            // instead.
            TextField(
              value = snackbarText,
              onValueChange = { snackbarText = it },
              modifier = Modifier.weight(1f),
              style = TextFieldStyle.Outlined,
              shape = { dp -> RoundedCornerShape(dp) },
              placeholder = { Text(defaultText) },
            )
          }
          // Groups the button row and the persistence checkbox with 8 dp gaps between them.
          Column(
            modifier = Modifier.padding(all = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            HorizontalZebra(1.unit) {
              // ifEmpty sends the typed text unless the field is blank: typing "Saved" sends
              // "Saved", while an empty field sends "Snackbar text".
              Button(
                onClick = {
                  snackbarManager.showErrorSnackbar(
                    message = snackbarText.text.ifEmpty { defaultText },
                    dismissActionTooltip = "Close",
                    onDismissed = { scope.launch { delay(20.milliseconds); info = null } },
                  )
                },
                text = "Error",
              )
              // Unlike the error variant, this one also passes an "OK" action label with a no-op
              // action handler.
              Button(
                onClick = {
                  snackbarManager.showWarningSnackbar(
                    message = snackbarText.text.ifEmpty { defaultText },
                    dismissActionTooltip = "Close",
                    actionLabel = "OK",
                    onAction = {},
                    onDismissed = { scope.launch { delay(20.milliseconds); info = null } },
                  )
                },
                text = "Warning",
              )
              Button(
                onClick = {
                  snackbarManager.showSuccessSnackbar(
                    message = snackbarText.text.ifEmpty { defaultText },
                    dismissActionTooltip = "Close",
                    onDismissed = { scope.launch { delay(20.milliseconds); info = null } },
                  )
                },
                text = "Success",
              )
              // Two buttons share this label; this one passes an "OK" action with a no-op handler,
              // and the next one has no action.
              Button(
                onClick = {
                  snackbarManager.showSnackbar(
                    message = snackbarText.text.ifEmpty { defaultText },
                    dismissActionTooltip = "Close",
                    actionLabel = "OK",
                    onAction = {},
                    onDismissed = { scope.launch { delay(20.milliseconds); info = null } },
                  )
                },
                text = "Success with additional button",
              )
              Button(
                onClick = {
                  snackbarManager.showSnackbar(
                    message = snackbarText.text.ifEmpty { defaultText },
                    dismissActionTooltip = "Close",
                    onDismissed = { scope.launch { delay(20.milliseconds); info = null } },
                  )
                },
                text = "Success with additional button",
              )
              // Passes the current checkbox value as an argument when clicked.
              Button(
                onClick = { snackbarManager.showTextOnlySnackbar(textOnlyCheckedState) },
                text = "Text-only snackbar",
              )
              Checkbox(
                checked = textOnlyCheckedState,
                onCheckedChange = { textOnlyCheckedState = it },
                label = "Is checked",
              )
              // Always sends the default text whatever the field holds, together with an empty
              // image lambda.
              Button(
                onClick = {
                  snackbarManager.showSnackbar(
                    message = defaultText,
                    image = {},
                    onDismissed = { scope.launch { delay(20.milliseconds); info = null } },
                  )
                },
                text = "Custom image",
              )
            }
            // The checked state is read from the manager on each composition rather than from
            // local state, and changes go back through setPersistent.
            Checkbox(
              checked = snackbarManager.isPersistentSnackbar,
              onCheckedChange = { snackbarManager.setPersistent(it) },
              label = "Snackbar is persistent",
            )
          }
          // The text appears only while info holds a SnackbarInfo; each dismissal callback clears
          // it 20 ms after the snackbar closes.
          info?.let { x -> Text(x.message) }
        }
      }
}
