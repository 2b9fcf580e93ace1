package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.platform.mime.DataUri

/**
 * A signed-in CodeCanvas user: the profile and organization read from [rawServerUrl]. [instanceUrl] is that address
 * without a trailing slash, so API paths starting with "/" can be appended to it.
 */
data class SpaceportAccount(
  override val id: String,
  val firstName: String,
  val lastName: String,
  val username: String,
  val organizationName: String,
  val logo: DataUri?,
  val rawServerUrl: String,
) : Account {
  val instanceUrl: String
    get() = rawServerUrl.trimEnd('/')
}
