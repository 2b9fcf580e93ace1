/*
 * Defines an entity type that holds a callback under a required transient attribute; the
 * companion's create, run inside a ChangeScope, sets that callback on a new entity, and the
 * reporter property reads it back.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class FeatureStateReporterEntity(override val eid: EID) : Entity {
    companion object : EntityType<FeatureStateReporterEntity>(FeatureStateReporterEntity::class) {
        val reporterAttr: Required<() -> Unit> = requiredTransient("reporter")

        fun ChangeScope.create(reporter: () -> Unit) =
            FeatureStateReporterEntity.new {
                it[reporterAttr] = reporter
            }
    }

    val reporter: () -> Unit by reporterAttr
}
