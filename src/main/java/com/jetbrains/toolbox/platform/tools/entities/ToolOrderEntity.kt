/*
 * Stores one sort position per tool in the tools list. new attaches a position to a tool, setOrder
 * moves it, and toolOrder or findByToolInfo reads it back, returning null when the tool has no
 * position.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

/**
 * The place of one tool in the tools list; the list shows the tools sorted by [order].
 */
class ToolOrderEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val order: Int by orderAttr

    context(_: ChangeScope)
    /**
     * Only this tool's value changes. Other tools are not shifted, so two tools can end up with
     * equal order values.
     */
    fun setOrder(order: Int) {
        this[orderAttr] = order
    }

    companion object : EntityType<ToolOrderEntity>(ToolOrderEntity::class, ::ToolOrderEntity) {
        /**
         * UNIQUE keeps a single position per tool, and CASCADE_DELETE_BY drops it when the tool is
         * deleted.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val orderAttr = requiredTransient<Int>("order")

        context(_: ChangeScope)
        fun new(toolInfo: ToolInfoEntity, order: Int): ToolOrderEntity = new {
            it[toolInfoAttr] = toolInfo
            it[orderAttr] = order
        }

        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolOrderEntity? = toolInfoAttr.entity(toolInfo)
    }
}

fun ToolInfoEntity.toolOrder(): ToolOrderEntity? = ToolOrderEntity.findByToolInfo(this)
