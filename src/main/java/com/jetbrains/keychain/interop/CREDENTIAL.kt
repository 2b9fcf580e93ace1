package com.jetbrains.keychain.interop

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinBase

/**
 * A credential of the Windows Credential Manager (CREDENTIALW), as CredRead returns it and
 * CredWrite takes it.
 */
@Suppress("PropertyName")
@Structure.FieldOrder(
  "Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob",
  "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName",
)
class CREDENTIAL() : Structure() {
  /**
   * Reads the credential CredRead left at [pointer].
   */
  constructor(pointer: Pointer) : this() {
    useMemory(pointer)
    read()
  }

  @JvmField var Flags: Int = 0
  @JvmField var Type: Int = 0
  @JvmField var TargetName: WString? = null
  @JvmField var Comment: WString? = null
  @JvmField var LastWritten: WinBase.FILETIME = WinBase.FILETIME()
  @JvmField var CredentialBlobSize: Int = 0
  @JvmField var CredentialBlob: Pointer? = null
  @JvmField var Persist: Int = 0
  @JvmField var AttributeCount: Int = 0
  @JvmField var Attributes: Pointer? = null
  @JvmField var TargetAlias: WString? = null
  @JvmField var UserName: WString? = null
}

/**
 * A native copy of [bytes]; it is freed when the returned pointer is collected.
 */
fun byteArrayPointer(bytes: ByteArray): Pointer =
  Memory(bytes.size.toLong()).apply { write(0, bytes, 0, bytes.size) }
