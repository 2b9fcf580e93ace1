/*
 * Callback that installs one entry for a download task, then frees the owner lock and notifies the
 * task, whether or not the install throws.
 */
package com.jetbrains.toolbox

internal class CleanupTask(private val updateManager: UpdateManager, private val entry: FileEntry, private val task: DownloadTask) : () -> Unit {
  override fun invoke() {
    runAndRelease()
  }

  fun runAndRelease() {
    try {
      updateManager.install(entry, task)
      return
    } finally {
      updateManager.ownerLock.release()
      task.notifyChanged()
    }
  }
}
