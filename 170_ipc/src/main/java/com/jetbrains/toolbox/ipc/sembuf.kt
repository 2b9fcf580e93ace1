package com.jetbrains.toolbox.ipc

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * One semaphore operation for semop (the same layout on Linux and macOS); the field order is the
 * native layout.
 */
@Structure.FieldOrder("sem_num", "sem_op", "sem_flg")
@Suppress("ClassName", "PropertyName")
class sembuf : Structure() {
  @JvmField
  var sem_num: Short = 0

  @JvmField
  var sem_op: Short = 0

  @JvmField
  var sem_flg: Short = 0
}
