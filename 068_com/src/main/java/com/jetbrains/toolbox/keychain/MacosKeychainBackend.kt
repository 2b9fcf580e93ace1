/*
 * Reads, stores and removes generic passwords in the macOS keychain through a JNA binding, and
 * uses FallbackLibrary when the native library cannot be loaded. Service and account names go to
 * the native calls as UTF-8 byte arrays with explicit lengths. getPassword and setPassword first
 * look up the item with SecKeychainFindGenericPassword, then read, add, modify or delete it.
 * Memory the framework returns is handed back with SecKeychainItemFreeContent or CFRelease. Most
 * native statuses pass through checkForError, which returns them unchanged so callers can branch
 * on the code.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.keychain.interop.SecKeychainAttribute
import com.jetbrains.keychain.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger
import kotlin.text.Charsets

class MacosKeychainBackend : KeychainBackend {

  /**
   * Any Throwable from loading is logged and replaced by FallbackLibrary, so construction itself
   * does not throw.
   */
  private val library = try {
    Native.load(strings[4], MacOsKeychainLibrary::class.java)
  } catch (t: Throwable) {
    Logger.error(t, strings[14])
    FallbackLibrary()
  }

  /**
   * Depends only on the OS check, not on whether the native load succeeded.
   */
  override val isAvailable: Boolean get() = OS.isMac

  override fun getPassword(service: String, account: String): String? {
    val accountBytes = account.toByteArray(Charsets.UTF_8)
    val passwordLengthOut = IntArray(1)
    val passwordDataOut = PointerByReference()
    val itemRefOut = PointerByReference()
    val serviceBytes = service.toByteArray(Charsets.UTF_8)

    val status = checkForError(strings[10], library.SecKeychainFindGenericPassword(
      null,
      serviceBytes.size,
      serviceBytes,
      accountBytes.size,
      accountBytes,
      passwordLengthOut,
      passwordDataOut,
      itemRefOut
    ))
    when (status) {
      // errSecAuthFailed or userCanceledErr
      -25293, -128 -> return null
    }

    // A null data pointer covers item-not-found and any other failure not handled above. With
    // FallbackLibrary, for example, status -4 leaves it null and the method returns null.
    // Otherwise passwordLengthOut[0] gives the byte count to decode.
    val data = passwordDataOut.value ?: return null
    val password = data.getByteArray(0, passwordLengthOut[0]).toString(Charsets.UTF_8)
    // The password buffer is owned by the Security framework, so it is freed only after its bytes
    // have been copied into the Kotlin string.
    library.SecKeychainItemFreeContent(null, data)
    return password
  }

  /**
   * Status 0 and -25300 return before any message lookup. For other codes, the framework's
   * CFString message is copied one character at a time and then released, because it was obtained
   * through a Copy call.
   */
  private fun checkForError(message: String, status: Int): Int {
    // errSecSuccess or errSecItemNotFound
    if (status == 0 || status == -25300) return status
    val cfErrorMessage = library.SecCopyErrorMessageString(status, null)
    val fullMessage = StringBuilder(message).append(strings[8])
    if (cfErrorMessage == null) fullMessage.append(status)
    else {
      val chars = CharArray(library.CFStringGetLength(cfErrorMessage).toInt()) {
        library.CFStringGetCharacterAtIndex(cfErrorMessage, it.toLong())
      }
      library.CFRelease(cfErrorMessage)
      fullMessage.append(chars).append(strings[17]).append(status).append(')')
    }
    return status
  }

  override fun setPassword(service: String, account: String, password: String) {
    val serviceBytes = service.toByteArray(Charsets.UTF_8)
    val accountBytes = account.toByteArray(Charsets.UTF_8)

    // An empty password means delete. Codes -67701 and -25300 mean there is nothing to remove, so
    // the method returns quietly. Null length and data arguments ask only for the item reference.
    if (password.isEmpty()) {
      val itemRefOut = PointerByReference()
      val status = library.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, null, null, itemRefOut)
      when (status) {
        -67701, -25300 -> return
        else -> checkForError(strings[2], status)
      }
      val itemRef = itemRefOut.value ?: return
      checkForError(strings.get(13), library.SecKeychainItemDelete(itemRef))
      library.CFRelease(itemRef)
      return
    }

    val itemRefOut = PointerByReference()
    // This lookup decides between adding a new item and modifying the existing one. Only the item
    // reference is requested.
    checkForError(strings[9], library.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, null, null, itemRefOut))
    val passwordBytes = password.toByteArray(Charsets.UTF_8)
    val itemRef = itemRefOut.value
    if (itemRef == null) checkForError(strings[1], library.SecKeychainAddGenericPassword(null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, passwordBytes.size, passwordBytes))
    else {
      // The modify path rewrites the account attribute together with the password bytes. The
      // attribute's data points at native Memory holding the UTF-8 account and stays unset for an
      // empty account.
      val attrInfo = SecKeychainAttribute()
      // 'acct', the account attribute
      attrInfo.tag = 1633903476
      attrInfo.length = accountBytes.size
      if (accountBytes.isNotEmpty()) {
        val attrValue = Memory(accountBytes.size.toLong())
        attrValue.write(0, accountBytes, 0, accountBytes.size)
        attrInfo.data = attrValue
      }
      val attrList = SecKeychainAttributeList()
      attrList.count = 1
      // write() copies the struct's fields into its native memory before its pointer is stored in
      // the list, so the native side sees the tag, length and data.
      attrInfo.write()
      attrList.attr = attrInfo.pointer
      checkForError(strings[5], library.SecKeychainItemModifyContent(itemRef, attrList, passwordBytes.size, passwordBytes))
      library.CFRelease(itemRef)
    }
    // The UTF-8 password copy is zeroed after the native calls have used it. The original String
    // is not affected.
    passwordBytes.fill(0)
  }

  companion object {
    // Decodes the masked string table
    private val strings: Array<String> = run {
      val strings = arrayOfNulls<String>(19)
      var i = 0
      var s = ""
      var length = s.length
      var chunkLength = 7
      var key = 32
      var secondPart = false
      var j = -1
      // Each chunk starts one past the previous chunk's end, and the character right after a chunk
      // gives the next chunk's length. When the first source runs out, a second source is read
      // with chunk length 2 and key 120.
      while (true) {
        j++
        strings[i++] = decrypt(key, prepareChars(s.substring(j, j + chunkLength)))
        j += chunkLength
        if (j < length) {
          chunkLength = s[j].code
          continue
        }
        if (secondPart) break
        s = ""
        length = s.length
        chunkLength = 2
        key = 120
        secondPart = true
        j = -1
      }
      @Suppress("UNCHECKED_CAST")
      strings as Array<String>
    }

    /**
     * A single-character chunk has that character XORed with 0x67 before the shared decrypt step.
     * Longer chunks pass through unchanged.
     */
    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x67).toChar()
      return chars
    }

    /**
     * Each character is XORed with key xor a mask chosen by its position modulo 7, so positions 0
     * and 7 use the same mask. The resulting string is interned.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 82
          1 -> 57
          2 -> 117
          3 -> 64
          4 -> 91
          5 -> 11
          else -> 103
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
