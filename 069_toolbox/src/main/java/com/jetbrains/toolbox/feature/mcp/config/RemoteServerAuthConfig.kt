/*
 * Holds how a remote MCP server authenticates: an optional reference to an OAuth authorization and
 * an optional access-token secret, stored as a durable entity. The three companion factories each
 * set at most one of the two refs, all going through one private builder. accessToken() reads back
 * whichever ref is present.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.keychain.StringSecret
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.withEntities

class RemoteServerAuthConfig(override val eid: EID) : Entity {
  private val oAuthAuthorization: OAuthAuthorization? by oAuthAuthorizationAttr
  private val accessTokenSecret: StringSecret? by accessTokenSecretAttr

  override fun toString(): String =
    "RemoteServerAuthConfig(oAuthAuthorization=$oAuthAuthorization, accessTokenSecret=$accessTokenSecret, )"

  // The OAuth authorization takes precedence; the stored access token is only used without one.
  suspend fun accessToken(): String? {
    // This is copied to a local because a delegated property cannot be smart-cast after the null
    // check.
    val authorization = oAuthAuthorization
    return if (authorization != null) {
      withEntities(authorization) {
        authorization.accessToken()
      }
    } else {
      // With neither ref set, as after newUnsecured(), the result is null. Otherwise awaitSecret()
      // supplies the stored token.
      accessTokenSecret?.awaitSecret()
    }
  }

  companion object : DurableEntityType<RemoteServerAuthConfig>(RemoteServerAuthConfig::class, ::RemoteServerAuthConfig) {
    /**
     * This ref carries both CASCADE_DELETE and CASCADE_DELETE_BY, while the secret ref below has
     * only CASCADE_DELETE, so the two refs differ in which deletions propagate.
     */
    private val oAuthAuthorizationAttr = optionalRef<OAuthAuthorization>("oauthAuthorization", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
    private val accessTokenSecretAttr = optionalRef<StringSecret>("accessTokenSecret", RefFlags.CASCADE_DELETE)

    context(_: ChangeScope)
    /**
     * Both refs are null here, so accessToken() on this config always returns null.
     */
    fun newUnsecured(): RemoteServerAuthConfig = newRemoteServerAuthConfig(null, null)

    context(_: ChangeScope)
    fun newOAuth(authorization: OAuthAuthorization): RemoteServerAuthConfig = newRemoteServerAuthConfig(authorization, null)

    context(_: ChangeScope)
    fun newAccessToken(accessToken: StringSecret): RemoteServerAuthConfig = newRemoteServerAuthConfig(null, accessToken)

    context(_: ChangeScope)
    /**
     * The builder itself accepts both refs together. Only the public factories keep at most one of
     * them non-null.
     */
    private fun newRemoteServerAuthConfig(
      oAuthAuthorization: OAuthAuthorization?,
      accessTokenSecret: StringSecret?,
    ): RemoteServerAuthConfig {
      return new {
        // Every config is stamped with toolboxStorageKey through the Durable storage key
        // attribute.
        it[Durable.storageKeyAttr] = toolboxStorageKey
        it[oAuthAuthorizationAttr] = oAuthAuthorization
        it[accessTokenSecretAttr] = accessTokenSecret
      }
    }
  }
}
