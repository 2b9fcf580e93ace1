/*
 * Declares JNA bindings to libsecret's password API: create a schema first, then store or look up
 * passwords synchronously against it.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer

@Suppress("FunctionName")
internal interface SecretLibrary : Library {
  fun secret_schema_new(name: String, flags: Int, vararg attributes: Any): Pointer
  /**
   * Attributes are passed as native pointers, and error receives any GError.
   */
  fun secret_password_store_sync(scheme: Pointer, collection: Pointer?, label: Pointer, password: Pointer,
                                 cancellable: Pointer?, error: GErrorByRef?, vararg attributes: Pointer)
  fun secret_password_lookup_sync(scheme: Pointer, cancellable: Pointer?, error: GErrorByRef?,
                                  vararg attributes: Pointer): String?
}
