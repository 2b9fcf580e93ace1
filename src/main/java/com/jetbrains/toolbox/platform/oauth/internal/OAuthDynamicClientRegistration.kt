/*
 * Stores the outcome of a successful dynamic client registration: the server metadata and a
 * reference to a separate secret entity holding the client information, bound to exactly one
 * OAuthDynamicClient. markRegistered creates it through new, and the client's registration getter
 * finds it again through the unique client reference.
 */
package com.jetbrains.toolbox.platform.oauth.internal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthDynamicClientInformationSecret
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

class OAuthDynamicClientRegistration(override val eid: Int) : Entity {
  val serverMetadata: OAuthAuthorizationServerMetadata by serverMetadataAttr

  /**
   * The secret reference is required, so it is present while this entity exists; the wait itself
   * is delegated to the secret's awaitSecret.
   */
  suspend fun awaitClientInformation(): OAuthDynamicClientInformation =
    getRequired(clientInformationSecretAttr).awaitSecret()

  override fun toString(): String =
    "OAuthDynamicClientRegistration(serverMetadata=$serverMetadata, clientInformation=${getRequired(clientInformationSecretAttr)})"

  companion object : DurableEntityType<OAuthDynamicClientRegistration>(
    OAuthDynamicClientRegistration::class, ::OAuthDynamicClientRegistration
  ) {
    /**
     * UNIQUE allows at most one registration per client and backs the lookup by client;
     * CASCADE_DELETE_BY deletes this registration when its client is deleted.
     */
    private val clientAttr = requiredRef<OAuthDynamicClient>(
      "client",
      RefFlags.UNIQUE,
      RefFlags.CASCADE_DELETE_BY,
    )
    private val serverMetadataAttr = requiredValue(
      "serverMetadata",
      OAuthAuthorizationServerMetadata.serializer(),
    )
    /**
     * CASCADE_DELETE removes the secret together with this registration, so markFailed's delete
     * also drops stored client information.
     */
    private val clientInformationSecretAttr = requiredRef<OAuthDynamicClientInformationSecret>(
      "clientInformationSecret",
      RefFlags.CASCADE_DELETE,
    )

    context(_: ChangeScope)
    /**
     * Must run inside a ChangeScope; it uses the same storage key as the client record.
     */
    fun new(
      client: OAuthDynamicClient,
      serverMetadata: OAuthAuthorizationServerMetadata,
      clientInformationSecret: OAuthDynamicClientInformationSecret,
    ): OAuthDynamicClientRegistration = new {
      it[Durable.storageKeyAttr] = toolboxStorageKey
      it[clientAttr] = client
      it[serverMetadataAttr] = serverMetadata
      it[clientInformationSecretAttr] = clientInformationSecret
    }

    /**
     * Returns null while the client has no registration.
     */
    internal fun oAuthDynamicClientRegistration(client: OAuthDynamicClient): OAuthDynamicClientRegistration? =
      entity(clientAttr, client)
  }
}
