package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.log.BootstrapLogger

/**
 * A System V semaphore shared by the processes of one user (its key comes from the user's home and
 * [id]), starting at [initialValue]. A value taken is given back by [release] or, when the process
 * ends without that, by the kernel (SEM_UNDO).
 */
class Semaphore(private val logger: BootstrapLogger, private val id: Int, private val initialValue: Int) {
  private var semaphore: XSISemaphore? = null

  /** Creates the semaphore (with [initialValue]) or attaches to the one that exists. */
  fun createOrAttach() {
    val sysCalls = XSISemaphoreSysCalls.INSTANCE
    val path = System.getProperty("user.home")
    val key = sysCalls.ftok(path, id)
    check(key != -1) { "ftok($path, $id) failed" }

    val created = sysCalls.semget(key, 1, XSISemaphoreConstants.IPC_CREAT or XSISemaphoreConstants.IPC_EXCL or PERMISSIONS)
    semaphore = if (created != -1) {
      logger.info("Created semaphore $created (key $key)")
      XSISemaphore(created).also { check(it.setValue(initialValue) != -1) { "Failed to set the value of semaphore $created" } }
    } else {
      val attached = sysCalls.semget(key, 1, PERMISSIONS)
      check(attached != -1) { "semget for key $key failed" }
      logger.info("Attached to semaphore $attached (key $key)")
      XSISemaphore(attached)
    }
  }

  /** Takes one without waiting; false when none is left. */
  fun tryAcquire(): Boolean = requireNotNull(semaphore) { "createOrAttach first" }.take() == 0

  fun release() {
    semaphore?.give()
  }

  private companion object {
    /** rw for the owner only. */
    const val PERMISSIONS = 0x180
  }
}
