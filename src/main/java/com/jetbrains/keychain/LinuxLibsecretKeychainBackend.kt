/*
 * Stores and reads passwords through libsecret's synchronous password calls, loaded with JNA. Both
 * native libraries load lazily, once; if either fails, every call returns null or does nothing.
 * Each item is keyed by the schema's two attributes, service and account, passed as name/value
 * pairs ending in null. After each call, takeError reads and frees any GError left in the out
 * pointer. Returned passwords are freed with secret_password_free after they are copied.
 */
package com.jetbrains.keychain

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference
import org.slf4j.LoggerFactory

/**
 * Passwords in the freedesktop Secret Service (GNOME Keyring, KeePassXC, ...) through libsecret,
 * stored under a schema with the service and account as attributes.
 */
class LinuxLibsecretKeychainBackend : KeychainBackend {
  private val logger = LoggerFactory.getLogger(LinuxLibsecretKeychainBackend::class.java)

  override val name = "linux-libsecret"

  /**
   * The two libraries load together, so a missing glib also disables the backend. The failure is
   * logged once and the null is kept, since lazy keeps its first result.
   */
  private val libraries: Pair<LibSecret, GLib>? by lazy {
    try {
      Native.load("secret-1", LibSecret::class.java) to Native.load("glib-2.0", GLib::class.java)
    } catch (t: Throwable) {
      logger.warn("Can't load libsecret", t)
      null
    }
  }

  /**
   * write() copies the Kotlin fields into native memory. The other 30 attribute slots keep a null
   * name, which ends the list.
   */
  private val schema by lazy {
    SecretSchema().apply {
      name = SCHEMA_NAME
      attributes[0].name = SERVICE
      attributes[1].name = ACCOUNT
      write()
    }
  }

  /**
   * The library loads and a lookup reaches a running Secret Service.
   */
  override val isAvailable: Boolean
    get() {
      if (!Platform.isLinux()) return false
      val (secret, glib) = libraries ?: return false
      val error = PointerByReference()
      // Probes with a fixed item; whether it exists does not matter, only whether libsecret sets
      // an error.
      val found = secret.secret_password_lookup_sync(schema, null, error, SERVICE, SCHEMA_NAME, ACCOUNT, "availability", null)
      // A probe password that was found is still freed.
      found?.let { secret.secret_password_free(it) }
      // Any GError makes the backend unavailable and is logged at warn; no error gives true.
      return takeError(glib, error)?.let {
        logger.warn("The Secret Service is not available: $it")
        false
      } ?: true
    }

  override fun getPassword(service: String, account: String): String? {
    val (secret, glib) = libraries ?: return null
    val error = PointerByReference()
    // Returns null when nothing matches and also after an error, which is only logged.
    val password = secret.secret_password_lookup_sync(schema, null, error, SERVICE, service, ACCOUNT, account, null)
    takeError(glib, error)?.let {
      logger.error("Can't read the password of $service/$account: $it")
    }
    // The native string is copied as UTF-8 and freed even if the copy throws.
    return password?.let {
      try {
        it.getString(0, Charsets.UTF_8.name())
      } finally {
        secret.secret_password_free(it)
      }
    }
  }

  /**
   * An empty password removes the item.
   */
  override fun setPassword(service: String, account: String, password: String) {
    val (secret, glib) = libraries ?: return
    val error = PointerByReference()
    // An empty password clears the matching item instead of storing an empty secret.
    if (password.isEmpty()) {
      secret.secret_password_clear_sync(schema, null, error, SERVICE, service, ACCOUNT, account, null)
    } else {
      // A null collection stores into the default collection; the label is "service/account".
      secret.secret_password_store_sync(
        schema, null, "$service/$account", password, null, error, SERVICE, service, ACCOUNT, account, null,
      )
    }
    // Errors are only logged; the caller gets no sign that the write failed.
    takeError(glib, error)?.let {
      logger.error("Can't write the password of $service/$account: $it")
    }
  }

  /**
   * The message of the GError libsecret set, freeing it; null when none was set.
   */
  private fun takeError(glib: GLib, error: PointerByReference): String? {
    // A null pointer means no error was set.
    val gError = error.value ?: return null
    // GError: a 32-bit domain quark and a 32-bit code, then the message pointer.
    val message = gError.getPointer(8)?.getString(0, Charsets.UTF_8.name())
    // Freed only after the message is copied, since the message belongs to the GError.
    glib.g_error_free(gError)
    // A GError without a message still yields a non-null text, so the caller sees an error.
    return message ?: "unknown error"
  }

  @Suppress("FunctionName")
  private interface LibSecret : Library {
    /**
     * The attribute varargs are name/value pairs ended by null, as every call here passes them.
     */
    fun secret_password_lookup_sync(schema: SecretSchema, cancellable: Pointer?, error: PointerByReference, vararg attributes: String?): Pointer?

    fun secret_password_store_sync(
      schema: SecretSchema,
      collection: String?,
      label: String,
      password: String,
      cancellable: Pointer?,
      error: PointerByReference,
      vararg attributes: String?,
    ): Boolean

    fun secret_password_clear_sync(schema: SecretSchema, cancellable: Pointer?, error: PointerByReference, vararg attributes: String?): Boolean

    fun secret_password_free(password: Pointer)
  }

  @Suppress("FunctionName")
  private interface GLib : Library {
    fun g_error_free(error: Pointer)
  }

  /**
   * SecretSchemaAttribute: a name and its type (0: string).
   */
  @Structure.FieldOrder("name", "type")
  class SecretSchemaAttribute : Structure() {
    @JvmField var name: String? = null
    @JvmField var type: Int = 0
  }

  /**
   * SecretSchema: a name, flags, up to 32 attributes ended by one without a name, and reserved room.
   */
  @Structure.FieldOrder(
    "name", "flags", "attributes", "reserved",
    "reserved1", "reserved2", "reserved3", "reserved4", "reserved5", "reserved6", "reserved7",
  )
  /**
   * Field order and types must match the C layout, which libsecret reads by offset.
   */
  class SecretSchema : Structure() {
    @JvmField var name: String? = null
    @JvmField var flags: Int = 0
    /**
     * toArray lays the 32 attribute structs out contiguously, as the inline array in the C struct
     * needs.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmField var attributes: Array<SecretSchemaAttribute> = SecretSchemaAttribute().toArray(32) as Array<SecretSchemaAttribute>
    @JvmField var reserved: Int = 0
    @JvmField var reserved1: Pointer? = null
    @JvmField var reserved2: Pointer? = null
    @JvmField var reserved3: Pointer? = null
    @JvmField var reserved4: Pointer? = null
    @JvmField var reserved5: Pointer? = null
    @JvmField var reserved6: Pointer? = null
    @JvmField var reserved7: Pointer? = null
  }

  private companion object {
    /**
     * Besides naming the schema, this is the service value of the availability probe.
     */
    const val SCHEMA_NAME = "com.jetbrains.keychain"
    const val SERVICE = "service"
    const val ACCOUNT = "account"
  }
}
