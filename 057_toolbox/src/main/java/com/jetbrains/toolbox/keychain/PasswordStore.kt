/*
 * Contract shared by keychain backends: availability, plus lookup and storage by service and
 * account.
 */
package com.jetbrains.toolbox.keychain

interface PasswordStore {
  fun isAvailable(): Boolean
  fun getPassword(service: String, account: String): String?
  fun setPassword(service: String, account: String, password: String)
}
