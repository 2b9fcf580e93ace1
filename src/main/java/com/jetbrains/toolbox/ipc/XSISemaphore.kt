/*
 * Wraps one System V semaphore set id and works only on semaphore 0 of that set through libc.
 * take, give and noopWithOtimeChange send non-blocking semop calls with SEM_UNDO. getValue,
 * setValue and getOtime go through semctlUniversal, which picks the semctl argument layout by OS
 * and CPU. getOtime reads the last-operation time through IPC_STAT into an OS-specific status
 * struct. Only Linux and macOS are handled; other systems throw IllegalStateException.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.NativeLong
import com.sun.jna.Platform
import com.sun.jna.Pointer

class XSISemaphore(val semid: Int) {

  fun setValue(value: Int): Int {
    // The value is carried in the pointer-sized argument slot, and the raw semctl result is
    // returned.
    return semctlUniversal(XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.SETVAL, Pointer.createConstant(value))
  }

  fun getValue(): Int {
    return semctlUniversal(
      sysCalls = XSISemaphoreSysCalls.INSTANCE,
      semid = semid,
      cmd = XSISemaphoreConstants.GETVAL,
      arg = null
    )
  }

  fun getOtime(): NativeLong? {
    // Pairs the struct with a reader for its sem_otime, so one code path serves both OS layouts.
    val (semidDs, semOtime) = when (OS.type) {
      OS.Type.Linux -> {
        val result = linux_semid_ds()
        result to { result.sem_otime }
      }

      OS.Type.Mac -> {
        val result = darwin_semid_ds()
        result to { result.sem_otime }
      }

      else -> throw IllegalStateException("Unsupported OS")
    }

    // Pushes the struct's fields to native memory before the kernel fills it; read() below pulls
    // the kernel's data back.
    semidDs.write()

    val success = semctlUniversal(
      sysCalls = XSISemaphoreSysCalls.INSTANCE,
      semid = semid,
      cmd = 2, //XSISemaphoreConstants.IPC_STAT is the same for linux & mac
      arg = semidDs.pointer
    ) != -1

    if (!success) return null
    semidDs.read()

    return semOtime()
  }

  /**
   * Subtracts 1. With IPC_NOWAIT, semop returns -1 instead of blocking when the value is 0.
   */
  fun take(): Int {
    return semop(-1)
  }

  /** Gives one back (what [take] took). */
  fun give(): Int {
    return semop(1)
  }

  /**
   * Adds 1 and subtracts 1 in one semop call, so the value is left unchanged while the call still
   * counts as a successful operation on the semaphore.
   */
  fun noopWithOtimeChange(): Int {
    return semop(1, -1)
  }

  private fun semop(vararg ops: Short): Int {
    // toArray allocates the structs contiguously, so native code sees a proper sembuf array of
    // ops.size entries.
    val opsStructs = sembuf().toArray(ops.size)

    for (i in ops.indices) {
      (opsStructs[i] as sembuf).apply {
        this.sem_num = 0
        this.sem_op = ops[i] // add to semaphore
        // SEM_UNDO makes the kernel revert this operation when the process exits
        this.sem_flg = (XSISemaphoreConstants.SEM_UNDO or XSISemaphoreConstants.IPC_NOWAIT).toShort()
      }
    }

    return XSISemaphoreSysCalls.INSTANCE.semop(semid, opsStructs, opsStructs.size)
  }

  @Suppress("SameParameterValue")
  private fun semctlUniversal(sysCalls: XSISemaphoreSysCalls, semid: Int, cmd: Int, arg: Pointer?): Int {
    return when {
      // The ARM macOS branch must come first, because the next branch also matches Mac. That
      // branch passes five zero NativeLongs before arg.
      OS.isMac() && Platform.isARM() -> sysCalls.semctl(
        semid, 0, cmd,
        NativeLong(0), NativeLong(0), NativeLong(0), NativeLong(0), NativeLong(0),
        arg = arg
      )

      OS.isLinux() || OS.isMac() -> sysCalls.semctl(semid, 0, cmd, arg)
      else -> throw IllegalStateException("Unsupported OS or platform")
    }
  }

  override fun toString(): String {
    return "${semid}"
  }
}
