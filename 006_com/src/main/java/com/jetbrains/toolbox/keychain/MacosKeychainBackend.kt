/*
 * Reads, writes and deletes generic passwords in the macOS keychain through a JNA-bound native
 * library that is loaded once for each instance. If loading fails, a stub stands in that returns
 * status -4, so calls fail softly and do not throw. getPassword finds an item and copies its bytes
 * out of native memory. setPassword deletes the item when the password is empty; otherwise it
 * looks the item up and then adds or modifies it. Native status codes pass through checkStatus,
 * and message texts come from a string table that the companion object builds once.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.BaseRequest
import com.jetbrains.toolbox.SystemInfo
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

class MacosKeychainBackend : KeychainBackend {
  /**
   * Catching Throwable also covers linkage errors from Native.load. In that case the error is
   * logged and NoopLibrary is used, so construction itself never fails.
   */
  private val library: MacOsKeychainLibrary =
    try {
      Native.load(strings[6], MacOsKeychainLibrary::class.java)
    } catch (t: Throwable) {
      Logger.error(t, strings[15])
      NoopLibrary()
    }

  /**
   * This depends only on the operating system, not on whether the native library loaded.
   */
  override fun isAvailable(): Boolean = SystemInfo.isMac

  override fun getPassword(service: String, account: String): String? {
    val accountBytes = account.toByteArray()
    // This one-element array receives the native password-length out-parameter.
    val pwdLength = IntArray(1)
    val ref = PointerByReference()
    val itemRef = PointerByReference()
    val serviceBytes = service.toByteArray()
    // checkStatus returns the status unchanged, so other codes fall through to the ref check. When
    // the item is not found (-25300), ref stays null and the method returns null.
    val status = checkStatus(strings[1], library.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, pwdLength, ref, itemRef))
    // Cancellation and authentication failure yield no password
    if (status == -128 || status == -25293) {
      return null
    }

    val refValue = ref.value
    if (refValue != null) {
      // Exactly pwdLength bytes are copied and decoded (Kotlin defaults to UTF-8) before the
      // native buffer is freed. Reversing that order would read freed memory.
      val bb = refValue.getByteArray(0, pwdLength[0])
      val password = String(bb)
      library.SecKeychainItemFreeContent(null, refValue)
      return password
    }
    return null
  }

  /**
   * Codes 0 and -25300 are returned untouched. For any other code it builds the text message,
   * separator and native description followed by "(status)", or message plus bare status when no
   * description exists. The status is always returned unchanged.
   */
  private fun checkStatus(message: String, status: Int): Int {
    // Success and item-not-found are not described
    val successOrNotFound = status == 0 || status == -25300
    if (!successOrNotFound) {
      val cfMessage = library.SecCopyErrorMessageString(status, null)
      val builder = StringBuilder(message).append(strings[10])
      if (cfMessage == null) {
        builder.append(status)
      } else {
        // The CFString is copied one UTF-16 unit at a time up to its reported length. It is
        // released afterwards because the Copy call hands ownership to the caller.
        val chars = CharArray(library.CFStringGetLength(cfMessage).toInt())
        for (i in chars.indices) {
          chars[i] = library.CFStringGetCharacterAtIndex(cfMessage, i.toLong())
        }
        library.CFRelease(cfMessage)
        builder.append(chars).append(strings[5]).append(status).append(')')
      }
    }
    return status
  }

  override fun setPassword(service: String, account: String, password: String) {
    val serviceBytes = service.toByteArray()
    val accountBytes = account.toByteArray()
    // An empty password means removing the stored item rather than storing an empty value.
    if (password.isEmpty()) {
      val itemRef = PointerByReference()
      // Null length and data pointers request only the item reference, not the secret.
      val status = library.SecKeychainFindGenericPassword(null,
                                                          serviceBytes.size,
                                                          serviceBytes,
                                                          accountBytes.size,
                                                          accountBytes,
                                                          null,
                                                          null,
                                                          itemRef)
      // With no matching item (-25300) or status -67701, there is nothing to delete and the method
      // returns quietly.
      if (status == -67701 || status == -25300) {
        return
      }
      checkStatus(strings[4], status)

      val itemRefValue = itemRef.value
      if (itemRefValue != null) {
        // The item is deleted first and its reference released afterwards; the reference must
        // remain valid during the delete.
        checkStatus(strings[3],  library.SecKeychainItemDelete(itemRefValue))
        library.CFRelease(itemRefValue)
      }
    } else {
      val itemRef = PointerByReference()
      // This lookup alone decides between adding a new item and modifying an existing one.
      checkStatus(strings[7], library.SecKeychainFindGenericPassword(null,
                                                                     serviceBytes.size,
                                                                     serviceBytes,
                                                                     accountBytes.size,
                                                                     accountBytes,
                                                                     null,
                                                                     null,
                                                                     itemRef))
      val passwordBytes = password.toByteArray()

      val itemRefValue = itemRef.value
      // A null reference means no item exists yet, so a new one is added with the password bytes.
      if (itemRefValue == null) {
        checkStatus(strings[2], library.SecKeychainAddGenericPassword(null,
                                                                      serviceBytes.size,
                                                                      serviceBytes,
                                                                      accountBytes.size,
                                                                      accountBytes,
                                                                      passwordBytes.size,
                                                                      passwordBytes))
      } else {
        // This builds a single-attribute list carrying the account bytes under the tag. Native
        // memory is allocated only for a non-empty account; for an empty one, length 0 is sent and
        // data keeps its default.
        val attribute = SecKeychainAttribute()
        attribute.tag = 0x61636374
        attribute.length = accountBytes.size
        if (accountBytes.isNotEmpty()) {
          val pointer = Memory(accountBytes.size.toLong())
          pointer.write(0, accountBytes, 0, accountBytes.size)
          attribute.data = pointer
        }
        val attrList = SecKeychainAttributeList()
        attrList.count = 1
        // write() copies the struct fields into its native memory before that pointer is handed to
        // the list.
        attribute.write()
        attrList.attr = attribute.pointer
        checkStatus(strings[9], library.SecKeychainItemModifyContent(itemRefValue, attrList, passwordBytes.size, passwordBytes))

        library.CFRelease(itemRefValue)
      }
      // Only the local byte copy is zeroed; the password String itself is untouched.
      passwordBytes.fill(0)
      if (BaseRequest.lastCode == 0) {
        SecretServiceKeychainBackend.setStringTable(arrayOfNulls<String>(4))
      }
    }
  }

  /**
   * Every status-returning call yields -4, so getPassword returns null and setPassword's lookup
   * finds no item and its add also gets -4. The CFString calls return zero or null, so checkStatus
   * appends the bare status.
   */
  private class NoopLibrary : MacOsKeychainLibrary {
    override fun SecKeychainFindGenericPassword(keychainOrArray: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?, passwordLength: IntArray?, passwordData: PointerByReference?, itemRef: PointerByReference?): Int {
      return -4
    }

    override fun SecKeychainItemDelete(itemRef: Pointer): Int {
      return -4
    }

    override fun SecKeychainAddGenericPassword(keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?, passwordLength: Int, passwordData: ByteArray?, itemRef: Pointer?): Int {
      return -4
    }

    override fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int {
      return -4
    }

    override fun CFRelease(cf: Pointer) {}

    override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {}

    override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char {
      return 0.toChar()
    }

    override fun CFStringGetLength(theString: Pointer): Long {
      return 0
    }

    override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? {
      return null
    }
  }

  companion object {
    /**
     * This is built once when the companion is initialized, and code reads entries by fixed index.
     */
    private val strings: Array<String> = decodeStrings()

    // Decodes the obfuscated string table in two parts
    private fun decodeStrings(): Array<String> {
      // There are 18 slots; the final cast assumes each one gets filled.
      val result = arrayOfNulls<String>(18)
      var index = 0
      var data = ""
      var dataLength = "".length
      var chunkLength = '('.code
      var pos = -1
      var key = 38
      var secondPart = false
      // Each chunk's length comes from the character just before it. When the first source runs
      // out, the loop switches to the second with key 43 and a first length of 7, and it stops
      // after the second.
      while (true) {
        pos++
        val chunk = data.substring(pos, pos + chunkLength)
        result[index++] = decode(key, unmask(chunk))
        pos += chunkLength
        if (pos < dataLength) {
          chunkLength = data[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        dataLength = "".length
        chunkLength = 7
        pos = -1
        key = 43
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    /**
     * Only single-character chunks are changed, by XOR with 0x23; longer chunks pass through as
     * they are.
     */
    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x23).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles with period 7 over character positions and is combined with the key
        // before each XOR.
        val mask = when (i % 7) {
          0 -> 42
          1 -> 80
          2 -> 14
          3 -> 112
          4 -> 69
          5 -> 6
          else -> 35
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes repeated equal strings share one instance.
      return String(chars).intern()
    }
  }
}
