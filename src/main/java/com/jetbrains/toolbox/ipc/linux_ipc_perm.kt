/*
 * Mirrors the Linux ipc_perm record for JNA with default alignment; linux_semid_ds embeds it as
 * its first field, sem_perm.
 */
package com.jetbrains.toolbox.ipc

import com.sun.jna.NativeLong
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("key", "uid", "gid", "cuid", "cgid", "mode", "seq", "reserved")
@Suppress("PropertyName")
class linux_ipc_perm : Structure() {
  @JvmField
  var key: Int = 0

  @JvmField
  var uid: Int = 0

  @JvmField
  var gid: Int = 0

  @JvmField
  var cuid: Int = 0

  @JvmField
  var cgid: Int = 0

  @JvmField
  var mode: Short = 0

  @JvmField
  var seq: Short = 0

  /**
   * The trailing size depends on NativeLong, for example 2 + 2*8 = 18 bytes on 64-bit, so the
   * total struct size matches the native one.
   */
  @JvmField
  var reserved: ByteArray = ByteArray(2 + 2 * NativeLong.SIZE)
}
