/*
 * Wraps an app descriptor and its confirmation-dialog data in one ConnectionMessage and dispatches
 * it to the owner's errorFlow, suspending until the dispatch returns.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ConnectionMessage
import com.jetbrains.toolbox.SignalHub
import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ConfirmationDialogData

private class UninstallFlow(private val owner: SignalHub) {

  suspend fun run(item: AppDescriptor, uninstallFeedback: ConfirmationDialogData) {
    owner.errorFlow.dispatch(ConnectionMessage(item, uninstallFeedback))
  }
}
