package com.jetbrains.toolbox.accounts

/**
 * The provider of Space accounts.
 */
interface SpaceAccountProvider : AccountProvider<SpaceAccount> {
  /**
   * The URL that starts a login to the Space organization at [instanceUrl].
   */
  fun initiateLogin(instanceUrl: String): String
}
