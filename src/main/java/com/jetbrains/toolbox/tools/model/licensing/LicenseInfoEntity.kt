/*
 * Stores a LicenseInfo as a durable database entity. new creates the entity inside a change scope
 * with its info and the toolbox storage key, and setInfo later replaces the info in place.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

class LicenseInfoEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<LicenseInfoEntity>(LicenseInfoEntity::class, ::LicenseInfoEntity) {
        /**
         * A required attribute, written through LicenseInfo's serializer.
         */
        private val infoAttribute = requiredValue("info", LicenseInfo.serializer())

        fun new(scope: ChangeScope, info: LicenseInfo): LicenseInfoEntity = with(scope) { new {
            this[infoAttribute] = info
            // Sets the toolbox storage key on the new entity together with its info.
            this[Durable.storageKeyAttr] = toolboxStorageKey
        } }
    }

    val info: LicenseInfo by infoAttribute

    fun setInfo(scope: ChangeScope, info: LicenseInfo) {
        scope[this, infoAttribute] = info
    }
}
