package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult

/**
 * Logs a JetBrains AI account in: a new token for the license of [JBAIAccount].
 */
interface JBAIAccountProvider {
  suspend fun login(account: JBAIAccount): LookupResult<JBAIToken>
}
