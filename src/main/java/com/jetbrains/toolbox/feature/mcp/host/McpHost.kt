/*
 * Models an MCP host as a database entity with an optional project id, set when the companion
 * creates it.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.tools.model.ProjectId

class McpHost(override val eid: EID) : Entity {
    val projectId: ProjectId? by projectIdAttr

    companion object : EntityType<McpHost>(McpHost::class, ::McpHost) {
        private val projectIdAttr: Attributes<McpHost>.Optional<ProjectId> = optionalTransient("projectId")

        context(_: ChangeScope)
        /**
         * Needs a change scope; passing null creates a host with no project.
         */
        fun new(projectId: ProjectId?): McpHost = new {
            it.set(projectIdAttr, projectId)
        }
    }
}
