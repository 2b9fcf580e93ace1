package com.jetbrains.toolbox.ipc

import com.sun.jna.Structure

/**
 * macOS's struct ipc_perm (the owner, creator and mode of a System V object), the first member of
 * [darwin_semid_ds].
 */
@Structure.FieldOrder("uid", "gid", "cuid", "cgid", "mode", "seq", "key")
@Suppress("PropertyName", "ClassName")
class darwin_ipc_perm : Structure(Structure.ALIGN_NONE) {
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

  @JvmField
  var key: Int = 0
}
