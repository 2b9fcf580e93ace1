/*
 * Defines a durable database entity for a frontend dialog that holds one required reference to its
 * content entity; new creates it inside a shared block of the given change scope and sets the
 * content in the same step.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

class FrontendDialogEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<FrontendDialogEntity>(FrontendDialogEntity::class, ::FrontendDialogEntity) {
    val ContentAttribute: Required<Entity> = requiredRef("content")

    fun new(scope: ChangeScope, content: Entity): FrontendDialogEntity {
      return scope.shared {
        new {
          it.set(ContentAttribute, content)
        }
      }
    }
  }

  val content: Entity by ContentAttribute
}
