/*
 * Exposes chatUnloadWorker on ChatWorkerImpl, suspending until that call returns.
 */
package com.jetbrains.toolbox.ai.chat

internal suspend fun ChatWorkerImpl.runChatUnloadWorker() {
  chatUnloadWorker()
}
