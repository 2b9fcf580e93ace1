package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.ui.components.gateway.AccountDropdown
import org.jetbrains.crystal.geometry.unit

// Lays out form fields in a wrapping row; a field with a positive weight takes that share of the row.
@Composable
private fun RowGroup(rowFields: Array<RowGroup.RowField>) {
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(1.unit),
    verticalArrangement = Arrangement.spacedBy(0.75.unit),
    itemVerticalAlignment = Alignment.CenterVertically
  ) {
    for (rowField in rowFields) {
      // Compose's weight modifier rejects weights of zero or below, so such fields keep their
      // natural width and only positive weights share the row.
      Box(
        modifier = if (rowField.settings.weight <= 0f) Modifier else Modifier.weight(rowField.settings.weight),
        contentAlignment = Alignment.TopStart
      ) {
        GatewayUiFormField(rowField.field)
      }
    }
  }
}

// Shows the account dropdown for the given account name, wiring in the logout callback.
@Composable
fun AccountDropdown(name: String, logout: () -> Unit, modifier: Modifier = Modifier) {
  // Keyed on logout, so the same wrapper lambda is reused across recompositions until a different
  // logout callback arrives.
  val logoutEvent = remember(logout) { { logout() } }
  AccountDropdown(name, modifier, onLogout = logoutEvent)
}
