/*
 * Keeps a single durable settings entity holding the flag that allows a switch from UI mode to
 * daemon mode. Reads treat a missing entity as false. Writes run inside a ChangeScope and create
 * the entity, with the toolbox storage key, on first use.
 */
package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class AppLifecycleSettingsEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<AppLifecycleSettingsEntity>(AppLifecycleSettingsEntity::class, ::AppLifecycleSettingsEntity) {
        private val allowUiToDaemonTransitionAttr = requiredValue("allowUiToDaemonTransition", Boolean.serializer())

        val allowUiToDaemonTransition: Boolean
            get() = singleOrNull()?.allowUiToDaemonTransition ?: false

        context(_: ChangeScope)
        fun setAllowUiToDaemonTransition(value: Boolean) {
            // A newly created entity already has the value and storage key set. The assignment
            // below then writes the value again, which is what updates an existing entity.
            val entity = singleOrNull() ?: new {
                it[allowUiToDaemonTransitionAttr] = value
                it[Durable.storageKeyAttr] = toolboxStorageKey
            }

            entity[allowUiToDaemonTransitionAttr] = value
        }
    }

    val allowUiToDaemonTransition: Boolean by allowUiToDaemonTransitionAttr
}
