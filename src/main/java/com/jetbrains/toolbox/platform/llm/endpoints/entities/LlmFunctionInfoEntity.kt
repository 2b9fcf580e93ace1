/*
 * Describes one function of a tool: its name, an optional description, an enabled flag and a
 * reference to the owning LlmToolEntity. new must run inside a ChangeScope, creates the entity
 * inside shared { } and returns it.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.builtins.serializer

class LlmFunctionInfoEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<LlmFunctionInfoEntity>(LlmFunctionInfoEntity::class, ::LlmFunctionInfoEntity) {
        private val nameAttr = requiredValue("name", String.serializer())
        private val descriptionAttr = optionalValue("description", String.serializer())
        private val enabledAttr = requiredValue("enabled", Boolean.serializer())
        private val toolRefAttr = requiredRef<LlmToolEntity>("tool", RefFlags.CASCADE_DELETE_BY)

        context(_: ChangeScope)
        /**
         * The group argument becomes the tool reference. enabled defaults to true and description
         * defaults to null.
         */
        fun new(group: LlmToolEntity, name: String, description: String? = null, enabled: Boolean = true): LlmFunctionInfoEntity {
            return shared {
                new {
                    it[nameAttr] = name
                    it[enabledAttr] = enabled
                    // A null description leaves the optional attribute unset instead of writing a
                    // value.
                    description?.also { desc -> it[descriptionAttr] = desc }
                    it[toolRefAttr] = group
                }
            }
        }
    }

    val name by nameAttr
    val description by descriptionAttr
    val enabled by enabledAttr
    val tool by toolRefAttr
}
