/*
 * Records, in the rhizomedb entity store, an installed tool that sits under another installed
 * tool, together with its executable and argument list. The companion's new links the parent and
 * child InstalledToolEntity, copies the child's toolInfo into ownedToolInfo and sets the command,
 * all inside a ChangeScope. After that, update rewrites only the command. Lookups go through the
 * companion's reference attributes: by parent they return many children, and by tool they return
 * at most one.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class ChildToolEntity(override val eid: EID) : Entity {

    val parent: InstalledToolEntity by parentAttr
    val tool: InstalledToolEntity by toolAttr
    val executable by executableAttr
    val arguments by argumentsAttr

    context(_: ChangeScope)
    /**
     * Needs a ChangeScope, and parent, tool and ownedToolInfo keep the values given in new.
     */
    fun update(
        executable: String,
        arguments: List<String>,
    ) {
        this[executableAttr] = executable
        this[argumentsAttr] = arguments
    }

    companion object : EntityType<ChildToolEntity>(ChildToolEntity::class, ::ChildToolEntity) {

        private val parentAttr = requiredRef<InstalledToolEntity>("parent", RefFlags.CASCADE_DELETE_BY)
        private val toolAttr = requiredRef<InstalledToolEntity>("tool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        /**
         * Taken from tool.toolInfo once, in new, and update never changes it.
         */
        private val ownedToolInfoAttr = requiredRef<ToolInfoEntity>("ownedToolInfo", RefFlags.CASCADE_DELETE)
        private val executableAttr = requiredTransient<String>("executable")
        private val argumentsAttr = requiredTransient<List<String>>("arguments")

        context(_: ChangeScope)
        fun new(
            parent: InstalledToolEntity,
            tool: InstalledToolEntity,
            executable: String,
            arguments: List<String>,
        ): ChildToolEntity = new {
            it[parentAttr] = parent
            it[toolAttr] = tool
            it[ownedToolInfoAttr] = tool.toolInfo
            it[executableAttr] = executable
            it[argumentsAttr] = arguments
        }

        /**
         * Empty when the parent has no children, and since parentAttr carries no UNIQUE flag, one
         * parent may have several.
         */
        fun findAllByParent(parent: InstalledToolEntity): Collection<ChildToolEntity> =
            parentAttr.entities(parent)

        /**
         * Null when the tool is nobody's child, and toolAttr is flagged UNIQUE, matching this
         * single result.
         */
        fun findByTool(tool: InstalledToolEntity): ChildToolEntity? =
            toolAttr.entity(tool)
    }
}
