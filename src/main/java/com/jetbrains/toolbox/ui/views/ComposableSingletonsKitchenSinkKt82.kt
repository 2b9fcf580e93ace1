/*
 * Shows one ConnectionStatus for each of four states, Active, Hibernated, Error and Restarting,
 * stacked in exactly that order in the column it is called from.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ConnectionStatus

@Suppress("ktlint", "detekt")
object ComposableSingletonsKitchenSinkKt82 {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        ConnectionStatus(ConnectionStatus.Active)
        ConnectionStatus(ConnectionStatus.Hibernated)
        ConnectionStatus(ConnectionStatus.Error)
        ConnectionStatus(ConnectionStatus.Restarting)
    }
}
