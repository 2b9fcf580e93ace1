/*
 * Keeps one durable record per pair of authorization server URL and callback URL, and lets callers
 * suspend until that record reaches a registered or failed state. The companion's lookup finds an
 * existing record by a unique key built from both URLs, or creates one inside a `change`
 * transaction. `awaitRegistration` then waits on the record's state. Other code moves the record
 * between states through `markRegistered`, `markFailed` and `reset`, each writing through a
 * caller-supplied `ChangeScope`. The registration itself is a separate entity that points back at
 * this record and is read through `registration`.
 */
package com.jetbrains.toolbox.platform.oauth.internal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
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
import fleet.kernel.waitForNotNull
import fleet.kernel.change

import io.ktor.http.Url

import kotlinx.serialization.builtins.serializer

internal class OAuthDynamicClient(override val eid: EID) : Entity {
    val authServer: Url by authServerUrlAttr
    val callback: Url by callbackAttr

    internal val failure: OAuthDynamicClientFailure? by failureAttr
    internal val registration: OAuthDynamicClientRegistration? get() = OAuthDynamicClientRegistration.oAuthDynamicClientRegistration(this)

    internal suspend fun awaitRegistration(): OAuthDynamicClientRegistration {
        // Waits until the client is either registered or marked as failed
        return waitForNotNull impl@{
            failure?.let {
                // Failure is checked first, so a failed client ends the wait with an error even if
                // a registration also exists. Wrapping the outcome in `Result` lets the exception
                // be thrown by `getOrThrow` after the wait rather than inside the waited-on block.
                return@impl Result.failure(OAuthException("DCR for ${this@OAuthDynamicClient[primaryKeyAttr]} failed: $it"))
            }
            registration?.let {
                return@impl Result.success(it)
            }
            null
        }.getOrThrow()
    }

    /**
     * Clears the failure and deletes any registration, which puts the client back into the pending
     * state; a later `awaitRegistration` blocks until it is marked again.
     */
    internal fun reset(scope: ChangeScope) {
        scope[this, failureAttr] = null
        registration?.let {
            scope.delete(it)
        }
    }

    /**
     * Deleting the registration leaves the failure as the only outcome that `awaitRegistration`
     * can observe.
     */
    internal fun markFailed(scope: ChangeScope, failure: OAuthDynamicClientFailure) {
        scope[this, failureAttr] = failure
        registration?.let {
            scope.delete(it)
        }
    }

    /**
     * The failure must be cleared, because `awaitRegistration` checks the failure before the
     * registration and would otherwise still report an error.
     */
    internal fun markRegistered(
        scope: ChangeScope,
        serverMetadata: OAuthAuthorizationServerMetadata,
        clientInformationSecret: OAuthDynamicClientInformationSecret
    ) {
        scope[this, failureAttr] = null
        OAuthDynamicClientRegistration.new(scope, this, serverMetadata, clientInformationSecret)
    }

    override fun toString(): String {
        return "OAuthDynamicClient(authServer=${authServer}, failure=${failure}, registration=${registration})"
    }

    companion object : DurableEntityType<OAuthDynamicClient>(OAuthDynamicClient::class, ::OAuthDynamicClient) {
        /**
         * The unique index is what lets `oAuthDynamicClient` resolve a client from its key with
         * `entity`.
         */
        private val primaryKeyAttr = requiredValue("pk", String.serializer(), Indexing.UNIQUE)
        private val authServerUrlAttr = requiredValue<Url>("authServer", Url.serializer())
        private val callbackAttr = requiredValue<Url>("callbackUrl", Url.serializer())

        private val failureAttr = optionalValue<OAuthDynamicClientFailure>("failure", OAuthDynamicClientFailure.serializer())

        private fun oAuthDynamicClient(key: String): OAuthDynamicClient? {
            return entity(primaryKeyAttr, key)
        }

        private suspend fun getOrCreateOAuthDynamicClient(authServerUrl: Url, callback: Url): OAuthDynamicClient {
            // The key is the two URL strings joined with a colon, so the same server with a
            // different callback gets a separate client.
            val primaryKey = "$authServerUrl:$callback"

            // Fast path without a transaction: any client that has not failed is returned as is,
            // including one whose registration is still pending.
            oAuthDynamicClient(primaryKey)?.let { client ->
                if (client.failure == null) return client
            }

            // A previously failed client is reset so that registration can be retried
            return change {
                // The key is looked up again inside the transaction, because the state may have
                // changed since the read above. Creating a second entity with the same unique key
                // must be avoided.
                oAuthDynamicClient(primaryKey)?.let { client ->
                    if (client.failure != null) {
                        client.reset(this@change)
                    }
                    return@change client
                }

                // A fresh client has neither a failure nor a registration, so callers wait until
                // something else marks it.
                new {
                    it[Durable.storageKeyAttr] = toolboxStorageKey
                    it[primaryKeyAttr] = primaryKey
                    it[authServerUrlAttr] = authServerUrl
                    it[callbackAttr] = callback
                }
            }
        }

        internal suspend fun oAuthDynamicClientRegistration(authServer: Url, callback: Url): OAuthDynamicClientRegistration {
            val oauthClient = getOrCreateOAuthDynamicClient(authServer, callback)
            return oauthClient.awaitRegistration()
        }
    }
}
