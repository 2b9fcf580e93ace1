/*
 * Emits one ConnectionStatus entry per state, in this order: Active, Hibernated, Error and
 * Restarting.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ConnectionStatus

internal object KitchenSinkLambda80 {
    @Composable
    operator fun ColumnScope.invoke() {
        // The call order here sets the top-to-bottom order in the caller's column.
        ConnectionStatus(status = ConnectionStatus.Active)
        ConnectionStatus(status = ConnectionStatus.Hibernated)
        ConnectionStatus(status = ConnectionStatus.Error)
        ConnectionStatus(status = ConnectionStatus.Restarting)
    }
}
