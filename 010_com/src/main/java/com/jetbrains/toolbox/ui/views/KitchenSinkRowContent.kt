/*
 * Shows an avatar next to two editable fields, one for the name and one for the seed it is drawn
 * from, so edits update the avatar as you type. Starting values come from the active account of
 * the account manager supplied through composition, or from fixed sample values when no account is
 * active.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalAccountManager
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit

internal object KitchenSinkRowContent {
  @JvmName("invokeRowScope")
  @Composable
  operator fun RowScope.invoke() {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val activeAccount = jba.activeAccount.value
    // A null active account makes both the name and the email fall back to their sample values.
    val userName = activeAccount?.fullName?.trim() ?: "Jane Doe"
    val userEmail = activeAccount?.email ?: "jane.doe@mail.example"
    // The remembered initial value is used only on first composition, so a later change of account
    // does not reset text already typed.
    var name by remember { mutableStateOf(TextFieldValue(userName)) }
    var seed by remember { mutableStateOf(TextFieldValue(userEmail)) }

    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A cleared field falls back to the default, so an empty name draws the avatar from "Jane
      // Doe" when no account is active.
      Avatar(
        fullName = name.text.ifEmpty { userName },
        seed = seed.text.ifEmpty { userEmail },
      )
      Spacer(Modifier.width(2.unit))
      Column {
        Row(verticalAlignment = Alignment.Top) {
          // Label and input both align by baseline, so their text lines up even when the two
          // differ in height.
          Label("Name:", modifier = Modifier.alignByBaseline())
          Spacer(Modifier.width(0.5.unit))
          Input(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.alignByBaseline().width(220.dp),
            hint = userName,
          )
        }
        Spacer(Modifier.height(0.5.unit))
        Row(verticalAlignment = Alignment.Top) {
          Label("Seed:", modifier = Modifier.alignByBaseline())
          Spacer(Modifier.width(0.5.unit))
          Input(
            value = seed,
            onValueChange = { seed = it },
            modifier = Modifier.alignByBaseline().width(220.dp),
            hint = userEmail,
          )
        }
      }
    }
  }
}
