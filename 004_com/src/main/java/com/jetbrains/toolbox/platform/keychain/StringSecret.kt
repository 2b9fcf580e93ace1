/*
 * Stores a string secret as a keychain entity that carries a Uuid attribute with a unique index.
 * createSecret builds the entity inside a ChangeScope and sets the Uuid. keychainSecret finds the
 * entity again by that Uuid, and keychainSecretString resolves the Uuid to the secret string.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.kernel.waitForNotNull
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

//todo consider support storing arbitrary objects
class StringSecret(eid: EID) : KeychainSecret<String>(eid, StringSecret) {
    val id: Uuid by idAttr

    companion object :
        KeychainSecretEntityType<StringSecret, String>(
            StringSecret::class,
            ::StringSecret,
            String.serializer(),
        ) {
        private val idAttr: Attributes<StringSecret>.Required<Uuid> =
            requiredValue("uuid", Uuid.serializer(), Indexing.UNIQUE)

        /**
         * Returns null when no entity holds this Uuid.
         */
        fun keychainSecret(secretId: Uuid): StringSecret? = entity(idAttr, secretId)

        suspend fun keychainSecretString(secretId: Uuid): String {
            val secret = keychainSecret(secretId) ?: throw KeychainSecretException("Secret with ID '$secretId' not found", null)
            return waitForNotNull { secret.secret }
        }

        context(_: ChangeScope)
        fun createSecret(secretId: Uuid, secretValue: String): StringSecret {
            return new {
                it.init("", secretId.toString(), secretValue)
                // Setting idAttr here is what lets keychainSecret find the new entity later.
                it[idAttr] = secretId
            }
        }
    }
}
