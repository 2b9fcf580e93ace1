/*
 * Keeps each server template as a database entity that holds the whole template data and, in a
 * separate uniquely indexed attribute, its server id. `new` must run inside a ChangeScope and
 * fills both attributes from the same data object, so the index key always matches the stored
 * template's own serverId.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId

class McpServerTemplate(override val eid: Int) : Entity {
    val data: McpServerTemplateData by dataAttr

    companion object : EntityType<McpServerTemplate>(McpServerTemplate::class, ::McpServerTemplate) {
        /**
         * The UNIQUE index lets `findByServerId` map an id to at most one entity.
         */
        private val serverIdAttr = requiredTransient<DxtServerId>("serverId", Indexing.UNIQUE)
        private val dataAttr = requiredTransient<McpServerTemplateData>("data")

        fun new(scope: ChangeScope, templateData: McpServerTemplateData): McpServerTemplate {
            return with(scope) {
                new {
                    // The id is taken from templateData itself, so the index key and the stored
                    // data can never disagree.
                    it[serverIdAttr] = templateData.serverId
                    it[dataAttr] = templateData
                }
            }
        }

        /**
         * Returns null when no entity carries this id.
         */
        fun findByServerId(serverId: DxtServerId): McpServerTemplate? {
            return entity(serverIdAttr, serverId)
        }
    }
}
