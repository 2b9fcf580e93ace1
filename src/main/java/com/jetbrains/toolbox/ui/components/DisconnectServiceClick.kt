/*
 * Handles a click by clearing the shared disconnect-dialog state to null; the event generator it
 * receives goes unused.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ServiceInstance
import org.jetbrains.crystal.EventGenerator

internal class DisconnectServiceClick(private val disconnectServiceDialogState: MutableState<ServiceInstance?>) :
    Function1<EventGenerator, Unit> {
    override fun invoke(it: EventGenerator) {
        // Writing this Compose state makes every composable that reads it recompose and see no
        // service instance.
        disconnectServiceDialogState.value = null
    }
}
