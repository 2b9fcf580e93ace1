/*
 * Matches an account whose id equals the given id exactly, and can be used as a predicate.
 */
package com.jetbrains.toolbox.accounts

internal class AccountIdMatcher(
  private val id: String,
) : (Account) -> Boolean {
  override fun invoke(account: Account) = account.id == id
}
