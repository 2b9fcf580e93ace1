/*
 * Holds a secret's string in an entity tied to one KeychainSecret. The unique reference allows one
 * value per secret, and cascade delete removes the value when its secret is deleted.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

class KeychainSecretValue(override val eid: EID) : Entity {
    companion object : EntityType<KeychainSecretValue>(KeychainSecretValue::class, ::KeychainSecretValue) {
        val secretAttr: Attributes<KeychainSecretValue>.Required<KeychainSecret> =
            requiredRef<KeychainSecret>("secret", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        val valueAttr: Attributes<KeychainSecretValue>.Required<String> = requiredTransient<String>("value")
    }
}
