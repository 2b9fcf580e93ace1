/*
 * Holds System V semaphore flag and command numbers passed to libc. GETVAL and SETVAL are chosen
 * per OS when the object initialises, and that initialisation throws on any OS other than Linux or
 * macOS.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS

object XSISemaphoreConstants {
  const val IPC_CREAT = 512

  const val IPC_EXCL = 1024

  const val IPC_NOWAIT = 2048

  const val IPC_STAT = 2

  const val SEM_UNDO = 4096

  // The values differ between Linux and macOS

  val GETVAL: Int = when (OS.type) {
    OS.Type.Linux -> 12
    OS.Type.Mac -> 5
    else -> throw IllegalStateException("Unsupported OS")
  }

  val SETVAL: Int = when (OS.type) {
    OS.Type.Linux -> 16
    OS.Type.Mac -> 8
    else -> throw IllegalStateException("Unsupported OS")
  }
}
