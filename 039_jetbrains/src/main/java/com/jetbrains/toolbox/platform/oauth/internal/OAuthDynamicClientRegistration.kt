/*
 * Stores the outcome of a successful dynamic client registration: the server metadata plus a
 * reference to a separate secret entity that holds the client information. Each registration
 * refers to exactly one `OAuthDynamicClient` through a unique reference, so a client finds its
 * registration with `oAuthDynamicClientRegistration`. Entities are created through `new` within a
 * caller's change scope and are stored under the same storage key as their client.
 */
package com.jetbrains.toolbox.platform.oauth.internal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthDynamicClientInformationSecret
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

internal class OAuthDynamicClientRegistration(override val eid: EID) : Entity {
    val serverMetadata: OAuthAuthorizationServerMetadata by serverMetadataAttr
    /**
     * Reading the client information goes through the secret entity's `awaitSecret`, so this call
     * suspends for as long as that call does.
     */
    suspend fun awaitClientInformation(): OAuthDynamicClientInformation {
        return this[clientInformationSecretAttr].awaitSecret()
    }

    override fun toString(): String {
        // Prints the secret entity reference rather than the awaited client information.
        return "OAuthDynamicClientRegistration(serverMetadata=${serverMetadata}, clientInformation=${this[clientInformationSecretAttr]})"
    }

    companion object : DurableEntityType<OAuthDynamicClientRegistration>(
        OAuthDynamicClientRegistration::class, ::OAuthDynamicClientRegistration
    ) {
        /**
         * `UNIQUE` makes this reference usable as a lookup key from client to registration.
         * `CASCADE_DELETE_BY` ties this entity's deletion to its client.
         */
        private val clientAttr = requiredRef<OAuthDynamicClient>(
            "client",
            RefFlags.UNIQUE,
            RefFlags.CASCADE_DELETE_BY
        )
        private val serverMetadataAttr = requiredValue<OAuthAuthorizationServerMetadata>(
            "serverMetadata", OAuthAuthorizationServerMetadata.serializer()
        )
        /**
         * `CASCADE_DELETE` ties the secret entity's deletion to this registration.
         */
        private val clientInformationSecretAttr = requiredRef<OAuthDynamicClientInformationSecret>(
            "clientInformationSecret", RefFlags.CASCADE_DELETE
        )

        /**
         * Must run inside an open `ChangeScope`; `OAuthDynamicClient.markRegistered` calls it
         * after clearing the client's failure.
         */
        fun new(
            scope: ChangeScope,
            client: OAuthDynamicClient,
            serverMetadata: OAuthAuthorizationServerMetadata,
            clientInformationSecret: OAuthDynamicClientInformationSecret
        ): OAuthDynamicClientRegistration {
            return scope.new {
                it[Durable.storageKeyAttr] = toolboxStorageKey
                it[clientAttr] = client
                it[serverMetadataAttr] = serverMetadata
                it[clientInformationSecretAttr] = clientInformationSecret
            }
        }

        /**
         * Returns null when the client has no registration, which `awaitRegistration` treats as
         * still pending.
         */
        internal fun oAuthDynamicClientRegistration(client: OAuthDynamicClient): OAuthDynamicClientRegistration? {
            return entity(clientAttr, client)
        }
    }
}
