/*
 * Reads and writes generic passwords in the default keychain through the Security framework,
 * loaded with JNA. Service and account are passed as UTF-8 byte arrays with their lengths, and a
 * null keychain argument is used throughout. getPassword copies the returned buffer and then frees
 * it with SecKeychainItemFreeContent. setPassword first looks the item up to get its reference,
 * then deletes, modifies or adds it, and releases the reference. A nonzero OSStatus is logged and
 * otherwise dropped.
 */
package com.jetbrains.keychain

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.slf4j.LoggerFactory

/**
 * Generic passwords in the user's default macOS keychain (Security framework), one item per
 * service and account.
 */
internal class MacosKeychainBackend : KeychainBackend {
  private val logger = LoggerFactory.getLogger(MacosKeychainBackend::class.java)

  override val name = "macos-system"

  /**
   * On a Mac, reading this triggers the one-time load; elsewhere the && stops before it.
   */
  override val isAvailable: Boolean
    get() = Platform.isMac() && security != null

  /**
   * A load failure is logged and the null is kept, so later calls return at once.
   */
  private val security: Security? by lazy {
    try {
      Native.load("Security", Security::class.java)
    } catch (t: Throwable) {
      logger.warn("Can't load the Security framework", t)
      null
    }
  }

  override fun getPassword(service: String, account: String): String? {
    val security = security ?: return null
    val serviceName = service.toByteArray()
    val accountName = account.toByteArray()
    // A one-element out parameter that the call fills with the password length in bytes.
    val passwordLength = IntArray(1)
    val passwordData = PointerByReference()
    val status = security.SecKeychainFindGenericPassword(
      null, serviceName.size, serviceName, accountName.size, accountName, passwordLength, passwordData, null,
    )
    // The not-found status yields null without logging; any other nonzero status is logged.
    if (status == ERR_SEC_ITEM_NOT_FOUND) return null
    if (status != 0) {
      logger.error("Can't read the password of $service/$account from the keychain: OSStatus $status")
      return null
    }
    val data = passwordData.value ?: return null
    try {
      // Copies exactly the reported length and decodes it as UTF-8, then frees the keychain's
      // buffer even if decoding throws.
      return String(data.getByteArray(0, passwordLength[0]), Charsets.UTF_8)
    } finally {
      security.SecKeychainItemFreeContent(null, data)
    }
  }

  /**
   * An empty password removes the item.
   */
  override fun setPassword(service: String, account: String, password: String) {
    val security = security ?: return
    val serviceName = service.toByteArray()
    val accountName = account.toByteArray()
    val passwordBytes = password.toByteArray()
    val itemRef = PointerByReference()
    // Looked up only for the item reference; null outputs ask for no password data.
    val found = security.SecKeychainFindGenericPassword(
      null, serviceName.size, serviceName, accountName.size, accountName, null, null, itemRef,
    )
    val item = itemRef.value
    try {
      // Four cases. A found item with an empty password is deleted, and a found item otherwise
      // gets new content. With no item, an empty password needs nothing and counts as status 0;
      // any other password is added as a new item.
      val status = when {
        found == 0 && item != null && passwordBytes.isEmpty() -> security.SecKeychainItemDelete(item)
        found == 0 && item != null -> security.SecKeychainItemModifyContent(item, null, passwordBytes.size, passwordBytes)
        passwordBytes.isEmpty() -> 0
        else -> security.SecKeychainAddGenericPassword(
          null, serviceName.size, serviceName, accountName.size, accountName, passwordBytes.size, passwordBytes, null,
        )
      }
      if (status != 0) {
        logger.error("Can't write the password of $service/$account to the keychain: OSStatus $status")
      }
    } finally {
      // The reference from the lookup is released on every path, including when the write fails.
      if (item != null) security.CFRelease(item)
    }
  }

  @Suppress("FunctionName")
  private interface Security : Library {
    /**
     * Takes lengths in bytes, not characters, which is why the callers pass each byte array's
     * size.
     */
    fun SecKeychainFindGenericPassword(
      keychainOrArray: Pointer?,
      serviceNameLength: Int,
      serviceName: ByteArray,
      accountNameLength: Int,
      accountName: ByteArray,
      passwordLength: IntArray?,
      passwordData: PointerByReference?,
      itemRef: PointerByReference?,
    ): Int

    fun SecKeychainAddGenericPassword(
      keychain: Pointer?,
      serviceNameLength: Int,
      serviceName: ByteArray,
      accountNameLength: Int,
      accountName: ByteArray,
      passwordLength: Int,
      passwordData: ByteArray,
      itemRef: Pointer?,
    ): Int

    fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Pointer?, length: Int, data: ByteArray): Int

    fun SecKeychainItemDelete(itemRef: Pointer): Int

    fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?): Int

    fun CFRelease(cf: Pointer)
  }

  private companion object {
    const val ERR_SEC_ITEM_NOT_FOUND = -25300
  }
}
