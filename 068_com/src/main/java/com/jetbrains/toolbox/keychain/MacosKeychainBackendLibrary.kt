/*
 * Implements MacOsKeychainLibrary with methods that ignore their arguments and return fixed
 * values: every Int-returning keychain call gives -4, the error-message lookup gives null, string
 * length gives 0 and character lookup gives the NUL character. No state is kept, so calls work in
 * any order.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttributeInfo
import com.jetbrains.keychain.interop.SecKeychainAttributeList
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

internal class MacosKeychainBackendLibrary : MacOsKeychainLibrary {
  override fun SecKeychainFindGenericPassword(
    keychainOrArray: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: IntArray?,
    passwordData: PointerByReference?,
    itemRef: PointerByReference?,
  ): Int {
    // The output references passwordLength, passwordData and itemRef are never written, so callers
    // keep whatever they held before.
    return -4
  }

  override fun SecKeychainItemModifyContent(
    itemRef: Pointer,
    attrList: Any?,
    length: Int,
    data: ByteArray?,
  ): Int {
    return -4
  }

  override fun SecKeychainAddGenericPassword(
    keychain: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: Int,
    passwordData: ByteArray?,
    itemRef: Pointer?,
  ): Int {
    return -4
  }

  override fun SecKeychainItemDelete(itemRef: Pointer): Int {
    return -4
  }

  override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? {
    // Callers get no message text for any status, including -4.
    return null
  }

  override fun CFStringGetLength(theString: Pointer): Long {
    return 0L
  }

  /**
   * Because CFStringGetLength returns 0, a caller looping from index 0 up to the length never
   * calls this.
   */
  override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char {
    return '\u0000'
  }

  /**
   * Nothing is freed here.
   */
  override fun CFRelease(cf: Pointer) {}

  override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {}

  /**
   * This has no override modifier, so callers reach it only through this class's own type. It
   * never fills attrList or outData.
   */
  fun SecKeychainItemCopyAttributesAndData(
    itemRef: Pointer,
    info: SecKeychainAttributeInfo,
    itemClass: IntByReference?,
    attrList: PointerByReference,
    length: IntByReference?,
    outData: PointerByReference?,
  ): Int {
    return -4
  }

  fun SecKeychainItemFreeAttributesAndData(attrList: SecKeychainAttributeList, data: Pointer?): Int {
    return -4
  }
}
