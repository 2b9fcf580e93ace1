package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.builtins.serializer

class KitchenSinkTodoEntity(override val eid: EID) : Entity {
    val title : String by TitleAttr
    val done : Boolean by DoneAttr

    companion object : DurableEntityType<KitchenSinkTodoEntity>(
        KitchenSinkTodoEntity::class,
        ::KitchenSinkTodoEntity
    ) {
        private val TitleAttr = requiredValue("title", String.serializer())
        private val DoneAttr = requiredValue("done", Boolean.serializer())

        /**
         * done defaults to false, so callers may pass only a title; both required attributes are
         * set at creation.
         */
        fun create(scope: ChangeScope, title: String, done: Boolean = false): KitchenSinkTodoEntity = scope.shared {
            KitchenSinkTodoEntity.new {
                it[TitleAttr] = title
                it[DoneAttr] = done
                it[Durable.storageKeyAttr] = toolboxStorageKey
            }
        }
    }

    fun setDone(scope: ChangeScope, done: Boolean) {
        // Writes through the scope, because title and done are read-only delegated properties.
        scope[this, DoneAttr] = done
    }
}
