package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Authenticator

/**
 * The authenticators of the feeds and packages this app itself points at a login: the JetBrains
 * Account's id token and the IDE Services (enterprise) access token (the pairs feed downloads accept).
 */
object AuthenticatorDefaults {
  val JBA = Authenticator("jetbrains_account", "id_token")
  val enterprise = Authenticator("enterprise", "access_token")
}
