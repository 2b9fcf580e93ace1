package com.jetbrains.toolbox.accounts

/**
 * Login and logout events of one [provider].
 */
sealed class AuthEvent {
  abstract val provider: AccountProvider<*>

  data class LoggedIn(
    override val provider: AccountProvider<*>,
    val account: Account,
    val config: AuthConfiguration,
  ) : AuthEvent()

  data class LoggedOut(override val provider: AccountProvider<*>, val account: Account) : AuthEvent()

  /**
   * The authorization request was rejected.
   */
  data class Rejected(override val provider: AccountProvider<*>) : AuthEvent()

  /**
   * An authorization token handed over by an IDE could not be read.
   */
  data class MalformedToken(override val provider: AccountProvider<*>) : AuthEvent()

  /**
   * Accounts beyond the one that stays active were logged out.
   */
  data class ExtraAccountsRemoved(
    override val provider: AccountProvider<*>,
    val activeAccount: JetBrainsAccount,
  ) : AuthEvent()
}
