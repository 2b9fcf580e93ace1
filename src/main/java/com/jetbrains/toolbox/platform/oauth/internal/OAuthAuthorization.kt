/*
 * Keeps one OAuth authorization per protected resource as a durable entity, linked to its dynamic
 * client registration and to a secret entity that holds the access token. Callers get a token from
 * oAuthAccessToken, which waits until no refresh is pending, and then checks the token's age
 * against issuedAt. If a refresh is needed, it sets the refresh flag in a change and waits again.
 * setAccessToken and markFailed both clear that flag: the first stores a new token and issue time,
 * the second records the failure. Once a failure is recorded, reading accessToken throws.
 */
package com.jetbrains.toolbox.platform.oauth.internal

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthAccessTokenSecret
import com.jetbrains.toolbox.platform.oauth.internal.impl.isRefreshNeeded
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAccessToken
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.kernel.waitForNotNull

import io.ktor.http.Url

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

class OAuthAuthorization(override val eid: EID) : Entity {
  override fun toString(): String =
    "OAuthAuthorization(protectedResource=${this[protectedResourceAttr]}, registeredDynamicClient=${this[registeredDynamicClientAttr]}, issuedAt=$issuedAt, tokenSecret=${this[tokenSecretAttr]}, failure=${this[failureAttr]}, )"

  internal val dynamicClient: OAuthDynamicClientRegistration by registeredDynamicClientAttr
  val failure: OAuthAuthorizationFailure? by failureAttr
  /**
   * The issue time is stored as epoch milliseconds and converted back to an Instant on each read.
   */
  val issuedAt: Instant
    get() = Instant.fromEpochMilliseconds(this[issuedAtAttr])
  private val secret: OAuthAccessTokenSecret by tokenSecretAttr

  /**
   * Returns the access token or throws an exception if the authorization failed.
   */
  internal val accessToken: OAuthAccessToken?
    get() {
      // The failure is checked before the secret is read, so waiters on a failed authorization get
      // an IllegalStateException instead of a token.
      failure?.let { failure ->
        error("OAuth for '${this[protectedResourceAttr]}' failed with $failure")
      }
      return secret.getSecret()
    }

  /**
   * Only the presence of a value matters, so the stored value is Unit.
   */
  internal val refreshRequested get() = this[refreshRequestedAttr] != null

  companion object : DurableEntityType<OAuthAuthorization>(OAuthAuthorization::class, ::OAuthAuthorization) {

    /**
     * UNIQUE indexing allows at most one authorization entity per protected resource Url.
     */
    private val protectedResourceAttr = requiredValue("protectedResource", Url.serializer(), Indexing.UNIQUE)

    /**
     * With CASCADE_DELETE_BY, this authorization is deleted when its client registration is
     * deleted; the token secret below is deleted along with this entity.
     */
    private val registeredDynamicClientAttr =
      requiredRef<OAuthDynamicClientRegistration>("dynamicClient", RefFlags.CASCADE_DELETE_BY)

    private val issuedAtAttr = requiredValue("issuedAt", Long.serializer())

    private val tokenSecretAttr = requiredRef<OAuthAccessTokenSecret>("tokenSecret", RefFlags.CASCADE_DELETE)

    private val failureAttr = optionalValue("failure", OAuthAuthorizationFailure.serializer())

    private val refreshRequestedAttr = optionalTransient<Unit>("refreshRequested")

    context(scope: ChangeScope)
    internal fun new(
      protectedResource: Url,
      registeredDynamicClient: OAuthDynamicClientRegistration,
      tokenSecret: OAuthAccessTokenSecret,
    ): OAuthAuthorization = new {
      it[Durable.storageKeyAttr] = toolboxStorageKey
      // The creation time becomes the first issue time that isRefreshNeeded measures against.
      it[issuedAtAttr] = Clock.System.now().toEpochMilliseconds()
      it[protectedResourceAttr] = protectedResource
      it[registeredDynamicClientAttr] = registeredDynamicClient
      it[tokenSecretAttr] = tokenSecret
    }
  }

  /**
   * Access token that will be refreshed if needed.
   *
   * @throws IllegalStateException if authorization failed.
   */
  suspend fun oAuthAccessToken(): OAuthAccessToken {
    var accessToken = awaitRefreshAndGetToken()

    // The token is refreshed at most once per call; the second wait returns whatever token
    // setAccessToken stores next.
    if (isRefreshNeeded(accessToken, issuedAt)) {
      change {
        requestRefresh()
      }

      accessToken = awaitRefreshAndGetToken()
    }

    return accessToken
  }

  private suspend fun awaitRefreshAndGetToken(): OAuthAccessToken {
    // Wait until no refresh is requested and there is an access token.
    val accessToken = waitForNotNull {
      // Returning null keeps waitForNotNull suspended, so an old token is never returned while a
      // refresh is pending.
      if (refreshRequested)
        null
      else
        accessToken
    }
    return accessToken
  }

  /**
   * Marks the authorization as pending a refresh; [awaitRefreshAndGetToken] waits until a new access token is set.
   */
  context(scope: ChangeScope)
  internal fun requestRefresh() {
    // A refresh cannot be requested after a failure has been recorded; the check throws
    // IllegalStateException instead.
    check(this[failureAttr] == null)
    this[refreshRequestedAttr] = Unit
  }

  context(scope: ChangeScope)
  internal fun setAccessToken(accessToken: OAuthAccessToken) {
    // Resetting the issue time means the age of the new token is measured from now.
    this[issuedAtAttr] = Clock.System.now().toEpochMilliseconds()

    // Store the access token in the keychain secret.
    secret.setSecret(accessToken)

    this[failureAttr] = null
    // Clearing the flag releases the callers suspended in awaitRefreshAndGetToken.
    this[refreshRequestedAttr] = null
  }

  context(scope: ChangeScope)
  internal fun markFailed(failure: OAuthAuthorizationFailure) {
    // The issue time is pushed to the distant future, and the token secret is cleared with the
    // failure message.
    this[issuedAtAttr] = Instant.DISTANT_FUTURE.toEpochMilliseconds()
    secret.clearSecret("OAuth for '${this[protectedResourceAttr]}' failed with $failure")
    this[failureAttr] = failure
    // Clearing the flag wakes the waiters, which then hit the failure check in accessToken and
    // throw.
    this[refreshRequestedAttr] = null
  }
}
