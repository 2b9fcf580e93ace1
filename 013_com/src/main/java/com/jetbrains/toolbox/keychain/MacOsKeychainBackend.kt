package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.ptr.PointerByReference

/**
 * macOS keychain backend that calls the Security framework's generic-password API through JNA.
 */
class MacOsKeychainBackend : SecretBackend {
  private val library = Native.load(STRINGS[14], MacOsKeychainLibrary::class.java)

  override fun lookupPassword(service: String, account: String): String? {
    val accountBytes = account.toByteArray()
    val lengths = IntArray(1)
    val dataRef = PointerByReference()
    val itemRef = PointerByReference()
    val serviceBytes = service.toByteArray()
    val rc = checkStatus(
      STRINGS[9],
      library.SecKeychainFindGenericPassword(
        null,
        serviceBytes.size, serviceBytes,
        accountBytes.size, accountBytes,
        lengths, dataRef, itemRef,
      ),
    )

    // User canceled / authorization failed / no data pointer – caller sees "not found".
    if (rc == ERR_USER_CANCELED || rc == ERR_AUTH_FAILED) return null
    val dataPtr = dataRef.value ?: return null
    val value = dataPtr.getByteArray(0, lengths[0]).toString(Charsets.UTF_8)
    // Free the password buffer returned by the keychain.
    library.SecKeychainItemFreeContent(null, dataPtr)
    return value
  }

  override fun storePassword(service: String, account: String, password: String) {
    val serviceBytes = service.toByteArray()
    val accountBytes = account.toByteArray()
    // An empty password removes the stored item.
    if (password.isEmpty()) {
      val itemRef = PointerByReference()
      val rc = library.SecKeychainFindGenericPassword(
        null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes,
        null, null, itemRef,
      )
      if (rc != ERR_ITEM_NOT_FOUND && rc != -67701) {
        checkStatus(STRINGS[7], rc)
        itemRef.value?.let { item ->
          checkStatus(STRINGS[8], library.SecKeychainItemDelete(item))
          library.CFRelease(item)
        }
      }
      return
    }

    // Check for existing entry so we can decide between update and add.
    val existing = PointerByReference()
    checkStatus(
      STRINGS[5],
      library.SecKeychainFindGenericPassword(
        null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes,
        null, null, existing,
      ),
    )

    val passwordBytes = password.toByteArray()
    val existingItem = existing.value
    if (existingItem == null) {
      checkStatus(
        STRINGS[2],
        library.SecKeychainAddGenericPassword(
          null, serviceBytes.size, serviceBytes,
          accountBytes.size, accountBytes,
          passwordBytes.size, passwordBytes,
        ),
      )
    } else {
      // Rewrite the account attribute together with the password data.
      val attribute = SecKeychainAttribute().also { it.tag = TAG_ACCT; it.length = accountBytes.size }
      if (accountBytes.isNotEmpty()) attribute.data = Memory(accountBytes.size.toLong()).also { it.write(0, accountBytes, 0, accountBytes.size) }
      val attributes = SecKeychainAttributeList().also { it.count = 1; attribute.write(); it.attr = attribute.pointer }
      checkStatus(
        STRINGS[0],
        library.SecKeychainItemModifyContent(existingItem, attributes, passwordBytes.size, passwordBytes),
      )
      library.CFRelease(existingItem)
    }
    // Clear the UTF-8 password bytes once consumed.
    passwordBytes.fill(0)
  }

  /**
   * Builds a textual description of a Security framework OSStatus and passes the code
   * through unchanged, so callers can branch on specific values. The description is not
   * reported anywhere.
   */
  private fun checkStatus(operation: String, status: Int): Int {
    if (status == 0 || status == ERR_ITEM_NOT_FOUND) return status
    val errorString = library.SecCopyErrorMessageString(status, null)
    val message = StringBuilder(operation).append(STRINGS[10])
    if (errorString == null) {
      // Some OSStatus values have no associated description – fall back to the raw int.
      message.append(status)
      return status
    }
    // Render the CF string as a Java char array.
    val length = library.CFStringGetLength(errorString)
    val chars = CharArray(length.toInt()) { i ->
      library.CFStringGetCharacterAtIndex(errorString, i.toLong())
    }
    library.CFRelease(errorString)
    message.append(chars).append(STRINGS[12]).append(status).append(')')
    return status
  }

  private companion object {
    private const val ERR_ITEM_NOT_FOUND = -25300
    private const val ERR_USER_CANCELED = -128
    private const val ERR_AUTH_FAILED = -25293

    /** Attribute tag 'acct' (account). */
    private const val TAG_ACCT = 1633903476

    private val STRINGS: Array<String> = decodeTable()

    /**
     * Unpacks the encoded string table. It is stored in two segments, decoded with keys 2 and 46;
     * every entry after the first one of a segment is preceded by a char holding its length.
     */
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(17)
      var count = 0
      for ((packed, key, firstLength) in listOf(Triple("", 2, 13), Triple("", 46, 44))) {
        var length = firstLength
        var start = 0
        while (true) {
          table[count++] = decode(key, prepare(packed.substring(start, start + length)))
          start += length
          if (start >= packed.length) break
          length = packed[start].code
          start++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun prepare(encoded: String): CharArray {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      val mask = intArrayOf(110, 118, 126, 28, 85, 12, 86)
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
