/*
 * Keeps one durable record per pair of authorization server and callback URL, and lets callers
 * suspend until dynamic client registration for that pair either succeeds or fails. The companion
 * finds or creates the record by a unique composite key, then awaitRegistration watches two facts
 * on it: a stored failure, or a linked OAuthDynamicClientRegistration entity. markFailed and
 * markRegistered run inside a change and move the record between those states, each clearing the
 * other so a waiter sees one outcome.
 */
package com.jetbrains.toolbox.platform.oauth.internal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.oauth.OAuthException
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthDynamicClientFailure
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthDynamicClientInformationSecret
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import io.ktor.http.Url
import kotlinx.serialization.builtins.serializer

class OAuthDynamicClient(override val eid: Int) : Entity {
  val authServer: Url by authServerUrlAttr
  val callback: Url by callbackAttr
  internal val failure: OAuthDynamicClientFailure? by failureAttr
  internal val registration: OAuthDynamicClientRegistration?
    get() = OAuthDynamicClientRegistration.oAuthDynamicClientRegistration(this)

  /**
   * waitForNotNull re-runs the block until it yields non-null; failure is checked first, so a
   * stored failure wins and getOrThrow raises it as OAuthException.
   */
  internal suspend fun awaitRegistration(): OAuthDynamicClientRegistration =
    waitForNotNull {
      // Wait until a failure occurs or a registration appears
      failure?.let { failure ->
        Result.failure<OAuthDynamicClientRegistration>(
          OAuthException("DCR for ${getRequired(primaryKeyAttr)} failed: $failure")
        )
      } ?: registration?.let { Result.success(it) }
    }.getOrThrow()

  context(_: ChangeScope)
  internal fun markFailed(
    failure: OAuthDynamicClientFailure,
  ) {
    this[failureAttr] = failure
    // Removing the registration keeps a waiter from resolving with stale credentials after the
    // failure is recorded.
    registration?.delete()
  }

  context(_: ChangeScope)
  internal fun markRegistered(
    serverMetadata: OAuthAuthorizationServerMetadata,
    clientInformationSecret: OAuthDynamicClientInformationSecret,
  ) {
    // Clearing the failure first matters because awaitRegistration checks failure before
    // registration and would otherwise still throw.
    this[failureAttr] = null
    OAuthDynamicClientRegistration.new(this, serverMetadata, clientInformationSecret)
  }

  override fun toString(): String =
    "OAuthDynamicClient(authServer=$authServer, failure=$failure, registration=$registration)"

  companion object : DurableEntityType<OAuthDynamicClient>(
    OAuthDynamicClient::class, ::OAuthDynamicClient
  ) {
    /**
     * The unique index is what lets oAuthDynamicClient look the record up by key.
     */
    private val primaryKeyAttr = requiredValue("pk", String.serializer(), Indexing.UNIQUE)
    private val authServerUrlAttr = requiredValue("authServer", Url.serializer())
    private val callbackAttr = requiredValue("callbackUrl", Url.serializer())
    private val failureAttr = optionalValue(
      "failure",
      OAuthDynamicClientFailure.serializer(),
    )

    private fun oAuthDynamicClient(key: String): OAuthDynamicClient? =
      entity(primaryKeyAttr, key)

    private suspend fun getOrCreateOAuthDynamicClient(
      authServerUrl: Url,
      callback: Url,
    ): OAuthDynamicClient {
      // For server A and callback B the key is "A:B", so each distinct pair gets its own record.
      val primaryKey = "$authServerUrl:$callback"
      // Checks outside the transaction for a cheap hit, then checks again inside change so
      // concurrent callers do not both create a record with the same unique key.
      return oAuthDynamicClient(primaryKey) ?: change {
        oAuthDynamicClient(primaryKey) ?: new {
          it[Durable.storageKeyAttr] = toolboxStorageKey
          it[primaryKeyAttr] = primaryKey
          it[authServerUrlAttr] = authServerUrl
          it[callbackAttr] = callback
        }
      }
    }

    /**
     * Entry point: reuses or creates the record, then suspends until registration succeeds or
     * throws on failure.
     */
    internal suspend fun oAuthDynamicClientRegistration(
      authServer: Url,
      callback: Url,
    ): OAuthDynamicClientRegistration =
      getOrCreateOAuthDynamicClient(authServer, callback).awaitRegistration()
  }
}
