/*
 * Forwards info and warn messages alike, after truncation, to the hub's messageFlow; count and
 * progress reports are ignored.
 */
package com.jetbrains.toolbox

class ServiceNotifier(private val service: SignalHub) : Notifier {
  override suspend fun info(message: String) {
    service.messageFlow.emit(MessageTruncator.truncate(message))
  }

  override suspend fun warn(message: String) {
    service.messageFlow.emit(MessageTruncator.truncate(message))
  }

  override fun reportCount(count: Long) {
  }

  override fun reportProgress(progress: TaskSnapshot) {
  }
}
