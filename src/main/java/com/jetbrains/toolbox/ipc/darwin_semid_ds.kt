/*
 * Mirrors the macOS semid_ds record for JNA so semaphore status calls can fill it. Fields follow
 * the FieldOrder list, and with ALIGN_NONE they are packed with no padding added.
 */
package com.jetbrains.toolbox.ipc

import com.sun.jna.NativeLong
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("sem_perm","sem_base","sem_nsems","sem_nsems_align","sem_otime","sem_pad1","sem_ctime","sem_pad2","sem_pad3")
@Suppress("PropertyName")
class darwin_semid_ds : Structure(Structure.ALIGN_NONE) {
  @JvmField
  var sem_perm = darwin_ipc_perm()

  @JvmField
  var sem_base: Int = 0

  @JvmField
  var sem_nsems: Short = 0

  /**
   * Explicit filler bytes like these keep later fields at their native offsets, because JNA adds
   * no padding in this struct.
   */
  @JvmField
  var sem_nsems_align: ByteArray = ByteArray(2)

  @JvmField
  var sem_otime = NativeLong(0L)

  @JvmField
  var sem_pad1: Int = 0

  @JvmField
  var sem_ctime = NativeLong(0L)

  @JvmField
  var sem_pad2: Int = 0

  @JvmField
  var sem_pad3 = ByteArray(16)
}
