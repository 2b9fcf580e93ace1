/*
 * Mirrors the Linux semid_ds record for JNA so semaphore status calls can fill it, starting with
 * the embedded linux_ipc_perm.
 */
package com.jetbrains.toolbox.ipc

import com.sun.jna.NativeLong
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("sem_perm", "sem_otime", "sem_otime_high", "sem_ctime", "sem_ctime_high", "sem_nsems", "reserved")
@Suppress("PropertyName")
class linux_semid_ds : Structure() {
  @JvmField
  var sem_perm = linux_ipc_perm()

  @JvmField
  var sem_otime = NativeLong(0L)

  /**
   * Each time value is followed by its own high slot, so four NativeLong fields come before
   * sem_nsems.
   */
  @JvmField
  var sem_otime_high = NativeLong(0L)

  @JvmField
  var sem_ctime = NativeLong(0L)

  @JvmField
  var sem_ctime_high = NativeLong(0L)

  @JvmField
  var sem_nsems = NativeLong(0L)

  /**
   * Two NativeLong-sized reserved slots, for example 16 bytes on 64-bit, fill out the tail.
   */
  @JvmField
  var reserved: ByteArray = ByteArray(2 * NativeLong.SIZE)
}
