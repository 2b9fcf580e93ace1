package com.jetbrains.toolbox.accounts

internal class AccountProviderImplUpdateAccount1(
  private val id: String,
) : (Account) -> Boolean {
  override fun invoke(account: Account) = account.id == id
}
