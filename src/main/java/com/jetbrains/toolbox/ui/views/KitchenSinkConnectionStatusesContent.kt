/*
 * Demo section that stacks one ConnectionStatus entry per state in the enclosing column, in the
 * order Active, Hibernated, Error and Restarting.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ConnectionStatus

/**
 * Section for demo purposes.
 */
@Composable
fun ColumnScope.KitchenSinkConnectionStatusesContent() {
  ConnectionStatus(ConnectionStatus.Active)
  ConnectionStatus(ConnectionStatus.Hibernated)
  ConnectionStatus(ConnectionStatus.Error)
  ConnectionStatus(ConnectionStatus.Restarting)
}
