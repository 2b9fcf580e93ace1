/*
 * Platform contract: store a password under a label and attribute, or look one up by attribute and
 * value.
 */
package com.jetbrains.toolbox.keychain

internal interface SecretBackend {
  fun lookupPassword(attribute: String, value: String): String?
  fun storePassword(label: String, attribute: String, password: String)
}
