package com.jetbrains.toolbox.ipc

import com.sun.jna.Structure

/**
 * One operation of semop(2): on semaphore [sem_num], add [sem_op] (negative to take), with the
 * IPC_NOWAIT / SEM_UNDO [sem_flg]. The same layout on Linux and macOS.
 */
@Structure.FieldOrder("sem_num", "sem_op", "sem_flg")
@Suppress("PropertyName", "ClassName")
class sembuf : Structure() {
  @JvmField
  var sem_num: Short = 0

  @JvmField
  var sem_op: Short = 0

  @JvmField
  var sem_flg: Short = 0
}
