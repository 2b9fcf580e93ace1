/*
 * Calls onItemRetried for the stored connection, using ApplicationScope as receiver.
 */
package com.jetbrains.toolbox

class ApplicationNotifyAction(private val connection: ToolboxItem) {
  suspend fun ApplicationScope.invokeSuspend() {
    onItemRetried(connection)
  }
}
