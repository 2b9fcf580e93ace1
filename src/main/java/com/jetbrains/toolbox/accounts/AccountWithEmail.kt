package com.jetbrains.toolbox.accounts

/**
 * An account known by its email address.
 */
interface AccountWithEmail {
  val email: String
}
