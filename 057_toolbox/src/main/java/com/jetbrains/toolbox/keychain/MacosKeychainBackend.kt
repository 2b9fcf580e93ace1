/*
 * Stores, reads and deletes generic passwords in the macOS keychain through a JNA binding to
 * Security and CoreFoundation calls. If loading the binding throws, a stub answers every call with
 * status -4 or an empty result, so reads return null and writes change nothing. getPassword and
 * setPassword both begin with SecKeychainFindGenericPassword on the UTF-8 service and account
 * bytes, then copy, delete, add or modify the item it yields. Text for library loading, logging
 * and status messages comes from a table the companion object builds once.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.ProcessInfo
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

import org.tinylog.kotlin.Logger

class MacosKeychainBackend : PasswordStore {

  /**
   * Only the platform check decides this; the library is loaded at construction on any platform.
   */
  override val isAvailable: Boolean
    get() = PlatformInfo.instance.isMac()

  /**
   * Any Throwable from Native.load is logged and replaced by the stub Library rather than
   * propagated.
   */
  private val library: MacOsKeychainLibrary = try {
    Native.load(strings[12], MacOsKeychainLibrary::class.java)
  } catch (t: Throwable) {
    Logger.error(t, strings[15])
    Library()
  }

  override fun getPassword(service: String, account: String): String? {
    val accountBytes = account.toByteArray(Charsets.UTF_8)
    // Out-parameters: lengthBuffer[0] receives the password's byte length, ptrOut the address of
    // the keychain-owned bytes, and ptrItem the item reference.
    val lengthBuffer = IntArray(1)
    val ptrOut = PointerByReference()
    val ptrItem = PointerByReference()
    val serviceBytes = service.toByteArray(Charsets.UTF_8)
    val status = checkStatus(strings[8], library.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, lengthBuffer, ptrOut, ptrItem))

    // For -128 and -25293 nothing is read; otherwise a null data pointer, as on not found
    // (-25300), also gives null.
    if (status != -128 && status != -25293) {
      val outPointer = ptrOut.value
      if (outPointer != null) {
        // The bytes are copied into a String before SecKeychainItemFreeContent releases the native
        // buffer, so the result doesn't depend on that memory.
        val string = String(outPointer.getByteArray(0, lengthBuffer[0]), Charsets.UTF_8)
        library.SecKeychainItemFreeContent(null, outPointer)
        return string
      }
    }
    return null
  }

  // Builds a readable description for any status other than success (0) or item not found (-25300).
  private fun checkStatus(name: String, status: Int): Int {
    if (status != -25300 && status != 0) {
      val errorMessageStringRef = library.SecCopyErrorMessageString(status, null)
      val errorMessage = StringBuilder(name).append(strings[11])
      // With no message string only the numeric status follows the name; otherwise the text comes
      // first and the status follows in parentheses.
      if (errorMessageStringRef == null) {
        errorMessage.append(status)
      }
      else {
        // The CFString is read one UTF-16 unit at a time up to its length and released only after
        // the loop, since every read needs the reference.
        val errorMessageChars = CharArray(library.CFStringGetLength(errorMessageStringRef).toInt())
        for (i in errorMessageChars.indices) {
          errorMessageChars[i] = library.CFStringGetCharacterAtIndex(errorMessageStringRef, i.toLong())
        }
        library.CFRelease(errorMessageStringRef)
        errorMessage.append(errorMessageChars)
          .append(strings[0])
          .append(status)
          .append(')')
      }
    }
    return status
  }

  override fun setPassword(service: String, account: String, password: String) {
    val serviceBytes = service.toByteArray(Charsets.UTF_8)
    val accountBytes = account.toByteArray(Charsets.UTF_8)
    // An empty password means delete: the item is looked up without requesting its data, then
    // removed.
    if (password.isEmpty()) {
      val ptrItem = PointerByReference()
      val status = library.SecKeychainFindGenericPassword(
        null,
        serviceBytes.size,
        serviceBytes,
        accountBytes.size,
        accountBytes,
        null,
        null,
        ptrItem
      )

      // -25300 and -67701 skip the delete; any other status goes on, and the delete runs only if
      // ptrItem was filled.
      if (status != -25300 && status != -67701) {
        checkStatus(strings[7], status)
        val item = ptrItem.value
        if (item != null) {
          checkStatus(strings[16], library.SecKeychainItemDelete(item))
          library.CFRelease(item)
        }
      }
    }
    else {
      val ptrItem = PointerByReference()
      checkStatus(strings[6], library.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, null, null, ptrItem))
      val passwordBytes = password.toByteArray(Charsets.UTF_8)
      // With no item reference a new entry is added; otherwise the existing item is rewritten in
      // place.
      val item = ptrItem.value
      if (item == null) {
        checkStatus(strings[14], library.SecKeychainAddGenericPassword(null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, passwordBytes.size, passwordBytes))
      }
      else {
        val attributes = SecKeychainAttribute().apply {
          // 'acct' attribute tag
          tag = 0x61636374
          length = accountBytes.size
          // JNA's Memory rejects a zero size, so an empty account leaves data unset with length 0.
          if (accountBytes.isNotEmpty()) {
            val memory = Memory(accountBytes.size.toLong())
            memory.write(0, accountBytes, 0, accountBytes.size)
            data = memory
          }
        }

        val attributeList = SecKeychainAttributeList().apply {
          count = 1
          // write() copies the structure's fields into native memory before its pointer is taken,
          // so the native call sees tag, length and data.
          attributes.write()
          attr = attributes.pointer
        }

        checkStatus(strings[9], library.SecKeychainItemModifyContent(item, attributeList, passwordBytes.size, passwordBytes))
        library.CFRelease(item)
      }

      // The UTF-8 copy of the password is zeroed once the native calls are done.
      passwordBytes.fill(0)
      if (ProcessInfo.getProcessInfoValue() == null) {
        SecretServiceKeychain.appLabel = ""
      }
    }
  }

  // Fallback used when the native library cannot be loaded; every operation reports status -4.
  private class Library : MacOsKeychainLibrary {
    override fun SecKeychainAddGenericPassword(keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?, passwordLength: Int, passwordData: ByteArray?, itemRef: Pointer?): Int {
      return -4
    }

    override fun SecKeychainFindGenericPassword(keychainOrArray: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?, passwordLength: IntArray?, passwordData: PointerByReference?, itemRef: PointerByReference?): Int {
      return -4
    }

    /**
     * A null here makes checkStatus append just the numeric status.
     */
    override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? {
      return null
    }

    override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char {
      return '\u0000'
    }

    override fun CFStringGetLength(theString: Pointer): Long {
      return 0
    }

    override fun SecKeychainItemDelete(itemRef: Pointer): Int {
      return -4
    }

    override fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int {
      return -4
    }

    override fun CFRelease(cf: Pointer) {
    }

    override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {
    }
  }

  companion object {
    // Decodes two length-prefixed blobs of encoded strings into the lookup table.
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(18)
      var count = 0
      var blob = ""
      var length = blob.length
      // The first segment length is fixed (2 for the first blob, 6 for the second); after each
      // segment the next char gives the following segment's length.
      var segmentLength = 2
      var index = -1
      var key = 75
      var lastBlob = false

      // Each pass decodes one segment with the current key; when the first blob runs out the loop
      // switches to the second blob and key 122, and stops when that one runs out too.
      while (true) {
        index++
        result[count++] = decode(key, prepare(blob.substring(index, index + segmentLength)))
        index += segmentLength
        if (index < length) {
          segmentLength = blob[index].code
          continue
        }
        if (lastBlob) break
        blob = ""
        length = blob.length
        segmentLength = 6
        index = -1
        key = 122
        lastBlob = true
      }

      // The unchecked cast relies on the loop having filled all 18 slots.
      @Suppress("UNCHECKED_CAST")
      result as Array<String>
    }

    private fun prepare(string: String): CharArray {
      val chars = string.toCharArray()
      // Only one-character segments get an extra xor with 0x5a before decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      // Each char is xored with key xor a mask picked by position mod 7; with key 75, position 0
      // uses 75 xor 68 = 15, position 1 uses 75 xor 9 = 66, and position 7 reuses position 0's
      // mask.
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 68
          1 -> 9
          2 -> 106
          3 -> 76
          4 -> 21
          5 -> 42
          else -> 90
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // intern() makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }

}
