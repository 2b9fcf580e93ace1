/*
 * Checks each account that has a recorded expiry time and, when that time is earlier than the
 * account's last use, stores false under the account's id.
 */
package com.jetbrains.toolbox

import java.time.Instant

internal class ExpiredEntryChecker(private val accounts: List<Account>, private val expiryTimes: Map<String,Instant>) : (ConfigStore) -> Unit {

  override fun invoke(store: ConfigStore) {
    val d = ProductDescriptor.getCachedInts()
    val items = accounts.iterator()
    while (items.hasNext()) {
      val profile = items.next()
      val key = profile.id
      val v5uuid = expiryTimes.containsKey(key)
      if (v5uuid) {
        val checkedTime = expiryTimes[key] ?: Instant.MAX
        if (checkedTime < profile.lastUsed) {
          store.setValue(key, keys[1], false)
        }
      }
      // When getCachedInts returned null, only the first account is checked.
      if (d == null) break
    }
  }

  companion object {
    private val keys = arrayOf("", "")
  }
}
