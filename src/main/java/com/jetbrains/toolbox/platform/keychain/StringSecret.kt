package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.kernel.waitForNotNull
import kotlinx.serialization.builtins.serializer
import kotlin.uuid.Uuid

/**
 * Entity whose secret value is a [String].
 */
class StringSecret(eid: Int) : KeychainSecret<String>(eid, StringSecret) {
  companion object : KeychainSecretEntityType<StringSecret, String>(StringSecret::class, ::StringSecret, String.serializer()) {
    /**
     * UNIQUE, so entity(idAttr, id) finds at most one secret per UUID.
     */
    private val idAttr = requiredValue("uuid", Uuid.serializer(), Indexing.UNIQUE)

    /**
     * Gets a secret with ID [secretId], or null if not found.
     */
    fun keychainSecret(secretId: Uuid): StringSecret? {
      return entity(idAttr, secretId)
    }

    /**
     * Suspends until the secret string for ID [secretId] is available. Throws [KeychainSecretException] if the secret was not found, or obtaining it failed.
     */
    suspend fun keychainSecretString(secretId: Uuid): String {
      // An unknown ID throws at once instead of waiting for the secret to appear.
      val secret = keychainSecret(secretId) ?: throw KeychainSecretException("Secret with ID '$secretId' not found", null)
      // Suspends while the secret has no state; a Failure state throws from getSecret.
      return waitForNotNull { secret.getSecret() }
    }

    context(_: ChangeScope)
    fun newStringSecret(secretId: Uuid, secretValue: String): StringSecret = new {
      // serviceId is left empty and accountId holds the UUID text, the same ID that idAttr stores.
      it.init("", secretId.toString(), secretValue)
      it[idAttr] = secretId
    }
  }
}
