/*
 * Stores a keychain secret as a durable entity identified by a unique UUID, while the secret
 * string itself sits in a separate KeychainSecretValue entity that points back to it. Every read
 * or write of the string first finds that value entity by its reference to this secret. Writes and
 * creation need a ChangeScope.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

import kotlin.uuid.Uuid

import kotlinx.serialization.builtins.serializer

class KeychainSecret(override val eid: EID) : Entity {
    val id: Uuid by idAttr
    val idString get() = id.toString()

    val value: String?
        get() = secretValue()?.let { secretValue -> secretValue[KeychainSecretValue.valueAttr] }

    context(scope: ChangeScope)
    fun setSecret(value: String) {
        secretValue().let { secretValue ->
            if (secretValue == null) {
                KeychainSecretValue.new {
                    it[KeychainSecretValue.secretAttr] = this@KeychainSecret
                    it[KeychainSecretValue.valueAttr] = value
                }
            }
            else {
                secretValue[KeychainSecretValue.valueAttr] = value
            }
        }
    }

    private fun secretValue(): KeychainSecretValue? = entity(KeychainSecretValue.secretAttr, this)

    companion object : DurableEntityType<KeychainSecret>(KeychainSecret::class, ::KeychainSecret) {
        private val idAttr = requiredValue("uuid", Uuid.serializer(), Indexing.UNIQUE)

        context(scope: ChangeScope)
        fun new(secretId: Uuid, value: String): KeychainSecret = new {
            it[Durable.storageKeyAttr] = toolboxStorageKey
            it[idAttr] = secretId
        }.also {
            // The value is set only after new returns, because the value entity must reference a
            // secret that already exists.
            it.setSecret(value)
        }

        fun keychainSecret(secretId: Uuid): KeychainSecret? = entity(idAttr, secretId)
    }
}
