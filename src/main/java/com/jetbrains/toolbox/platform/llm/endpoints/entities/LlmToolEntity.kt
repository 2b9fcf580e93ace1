/*
 * Defines the tool entity that function info entities reference, holding a name, an optional
 * description and an enabled flag. new must run inside a ChangeScope, creates the entity inside
 * shared { } and returns it, like LlmFunctionInfoEntity.new but without a tool reference.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.builtins.serializer

class LlmToolEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<LlmToolEntity>(LlmToolEntity::class, ::LlmToolEntity) {
        private val nameAttr = requiredValue("name", String.serializer())
        private val descriptionAttr = optionalValue("description", String.serializer())
        private val enabledAttr = requiredValue("enabled", Boolean.serializer())

        context(_: ChangeScope)
        fun new(name: String, description: String? = null, enabled: Boolean = true): LlmToolEntity {
            return shared {
                new {
                    it[nameAttr] = name
                    it[enabledAttr] = enabled
                    // Without a description the optional attribute stays unset.
                    description?.also { desc -> it[descriptionAttr] = desc }
                }
            }
        }
    }

    val name by nameAttr
    /**
     * description and enabled are private, so code outside this class can read only name.
     */
    private val description by descriptionAttr
    private val enabled by enabledAttr
}
