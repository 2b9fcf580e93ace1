/*
 * Decides at startup whether this Unix process is the main instance by trying to acquire a shared
 * semaphore created with initial value 1. The process that acquires it stores a release action,
 * which releaseMainInstance runs later. If setup fails, the code logs the error, switches to
 * secondary-instance logging and ends the process.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import kotlin.system.exitProcess

class UnixApplicationStartLock : ApplicationStartLock() {
  /**
   * Stays a no-op unless the acquire succeeded, so releasing from a secondary instance does
   * nothing.
   */
  private var releaseHandler: () -> Unit = { }
  override fun tryAcquireMainInstance(bootstrapLogger: BootstrapLogger): Boolean {
    require(OS.isUnix()) { "This is a Unix-specific implementation" }

    try {
      val primaryLock = Semaphore(bootstrapLogger, id = 205, initialValue = 1)

      try {
        primaryLock.createOrAttach()
      } catch (e: Throwable) {
        bootstrapLogger.error(e) { "Failed to initialize Toolbox application" }
        bootstrapLogger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)

        exitProcess(43)
      }

      // False means another holder already has the semaphore, so this process runs as a secondary
      // instance.
      val isMainInstance = primaryLock.tryAcquire()

      if (isMainInstance) {
        releaseHandler = {
          primaryLock.release()
        }
        bootstrapLogger.info { "Running as main instance" }
      } else {
        bootstrapLogger.info { "Running as secondary instance" }
      }

      return isMainInstance
    } catch (t: Throwable) {
      bootstrapLogger.error(t) { "Failed to determine if this is the main instance" }
      bootstrapLogger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)

      // exitProcess returns Nothing, so no Boolean is needed after it; the same holds for the exit
      // in the inner catch.
      exitProcess(44)
    }
  }

  override fun releaseMainInstance(bootstrapLogger: BootstrapLogger) {
    releaseHandler()
  }
}
