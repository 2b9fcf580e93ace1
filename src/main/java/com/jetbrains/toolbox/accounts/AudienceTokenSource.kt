package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult

/**
 * Gives tokens of an account that are scoped to one [audience] (a service that accepts only tokens
 * issued for it).
 */
interface AudienceTokenSource<A : Account> {
  suspend fun getAudienceToken(account: A, audience: String): LookupResult<AuthToken>
}
