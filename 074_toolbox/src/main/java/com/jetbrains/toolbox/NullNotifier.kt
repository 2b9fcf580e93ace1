/*
 * Implements Notifier by logging messages at info level, passing alerts to Logger.c and dropping
 * count and progress reports.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

public class NullNotifier : Notifier {
  public open override suspend fun showMessage(message: String) {
    Logger.info(message)
  }

  public open override suspend fun showAlert(message: String) {
    Logger.c(message)
  }

  public open override fun reportCount(count: Long) {
  }

  public open override fun reportProgress(progress: ProgressInfo) {
  }
}
