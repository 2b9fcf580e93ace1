/*
 * Shows the daemon socket path in monospace, as a label followed by DaemonSocket.socketPath, each
 * a separate Text in the caller's column.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

import com.jetbrains.app.daemon.shared.DaemonSocket

object SocketLabel {
  @Composable
  fun ColumnScope.Content() {
    Text("Socket: ", fontFamily = FontFamily.Monospace)
    Text(text = DaemonSocket.socketPath, fontFamily = FontFamily.Monospace)
  }
}
