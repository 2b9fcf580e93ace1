/*
 * Describes how to authenticate to a remote server as a durable entity that holds an OAuth
 * authorization, a stored token secret, or neither. The companion's factories create it inside a
 * ChangeScope and tag it with the toolbox storage key. Later, accessToken turns whichever
 * reference is set into a token string, suspending while the token is fetched.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.platform.keychain.StringSecret
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.withEntities

class RemoteServerAuthConfig(override val eid: EID): Entity {
  companion object: DurableEntityType<RemoteServerAuthConfig>(
    RemoteServerAuthConfig::class,
    ::RemoteServerAuthConfig
  ) {
    private val oAuthAuthorizationAttr = optionalRef<OAuthAuthorization>(
      "oauthAuthorization",
      RefFlags.CASCADE_DELETE,
      RefFlags.CASCADE_DELETE_BY
    )

    private val accessTokenSecretAttr = optionalRef<StringSecret>(
      "accessTokenSecret",
      RefFlags.CASCADE_DELETE,
      RefFlags.CASCADE_DELETE_BY
    )

    context(_: ChangeScope)
    /**
     * No reference is set here, so accessToken returns null for configs made this way.
     */
    fun newUnsecured(): RemoteServerAuthConfig {
      return new(null, null)
    }

    context(_: ChangeScope)
    fun newOAuth(authorization: OAuthAuthorization): RemoteServerAuthConfig {
      return new(authorization, null)
    }

    context(_: ChangeScope)
    fun newAccessToken(accessToken: StringSecret): RemoteServerAuthConfig {
      return new(null, accessToken)
    }

    context(_: ChangeScope)
    /**
     * Only the three factories call this, so at most one of the two refs is ever set; both null
     * means unsecured.
     */
    private fun new(oAuthAuthorization: OAuthAuthorization?, accessToken: StringSecret?): RemoteServerAuthConfig {
      return new {
        // Every new config gets the storage key together with both refs, including any that are
        // null.
        it[Durable.storageKeyAttr] = toolboxStorageKey
        it[oAuthAuthorizationAttr] = oAuthAuthorization
        it[accessTokenSecretAttr] = accessToken
      }
    }
  }

  val oAuthAuthorization: OAuthAuthorization? by oAuthAuthorizationAttr
  val accessTokenSecret: StringSecret? by accessTokenSecretAttr

  override fun toString(): String {
    return "RemoteServerAuthConfig(oAuthAuthorization=$oAuthAuthorization, accessTokenSecret=$accessTokenSecret, )"
  }

  /**
   * OAuth takes precedence over a stored token if both are set; an unsecured config yields null.
   */
  suspend fun accessToken(): String? {
    oAuthAuthorization?.let { authorization ->
      return withEntities(authorization) {
        authorization.oAuthAccessToken().accessToken
      }
    }
    // This is reached only when there is no authorization, and awaitSecret suspends until the
    // secret's value is available.
    accessTokenSecret?.let { tokenSecret ->
      return tokenSecret.awaitSecret()
    }
    return null
  }
}
