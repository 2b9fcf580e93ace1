package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.log.BootstrapLogger
import com.sun.jna.Native

/**
 * A System V semaphore shared by all processes of the user: the key comes from the user's home
 * directory and [id]. The process that creates it sets [initialValue] and then marks it as set (a
 * semop changes sem_otime), so a process that attaches waits for that mark before using it.
 * Taking it is undone by the kernel when the process ends.
 */
class Semaphore(private val logger: BootstrapLogger, private val id: Int, private val initialValue: Int) {
  private var semaphore: XSISemaphore? = null

  private val current: XSISemaphore
    get() = semaphore ?: error("Semaphore $id is not created or attached")

  fun createOrAttach() {
    val sysCalls = XSISemaphoreSysCalls.INSTANCE
    val keyPath = System.getProperty("user.home")
    val key = sysCalls.ftok(keyPath, id)
    check(key != -1) { "ftok($keyPath, $id) failed, errno ${Native.getLastError()}" }

    val createdId = sysCalls.semget(key, 1, XSISemaphoreConstants.IPC_CREAT or XSISemaphoreConstants.IPC_EXCL or OWNER_READ_WRITE)
    if (createdId != -1) {
      val created = XSISemaphore(createdId)
      check(created.setValue(initialValue) != -1) { "Failed to set semaphore $created to $initialValue, errno ${Native.getLastError()}" }
      check(created.noopWithOtimeChange() != -1) { "Failed to mark semaphore $created as set, errno ${Native.getLastError()}" }
      logger.info { "Created semaphore $created (key $key)" }
      semaphore = created
      return
    }

    val attachedId = sysCalls.semget(key, 1, OWNER_READ_WRITE)
    check(attachedId != -1) { "Failed to attach to the semaphore with key $key, errno ${Native.getLastError()}" }
    val attached = XSISemaphore(attachedId)
    repeat(INIT_WAIT_ATTEMPTS) {
      if ((attached.getOtime()?.toLong() ?: 0L) != 0L) {
        logger.info { "Attached to semaphore $attached (key $key)" }
        semaphore = attached
        return
      }
      Thread.sleep(INIT_WAIT_STEP_MS)
    }
    error("Semaphore $attached (key $key) was not set by its creator")
  }

  /** Takes the semaphore without waiting; false when another process holds it. */
  fun tryAcquire(): Boolean = current.take() != -1

  /** Gives the semaphore back: its value is [initialValue] again, and the kernel has nothing left to undo. */
  fun release() {
    check(current.setValue(initialValue) != -1) { "Failed to release semaphore $current, errno ${Native.getLastError()}" }
  }

  private companion object {
    /** rw------- */
    const val OWNER_READ_WRITE = 384
    const val INIT_WAIT_ATTEMPTS = 100
    const val INIT_WAIT_STEP_MS = 10L
  }
}
