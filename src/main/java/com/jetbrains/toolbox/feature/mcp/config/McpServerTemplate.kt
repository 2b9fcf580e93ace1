/*
 * Records an MCP server template as a rhizomedb entity, keyed by a unique DxtServerId and holding
 * its descriptive info and its stdio or remote config. new creates one inside a ChangeScope,
 * wrapping the raw id string, and mcpServerTemplate later finds it by that id.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId

class McpServerTemplate(override val eid: Int) : Entity {

    val templateId by templateIdAttr

    val info by infoAttr

    val config by configAttr

    companion object : EntityType<McpServerTemplate>(McpServerTemplate::class, ::McpServerTemplate) {

        /**
         * UNIQUE indexing lets a lookup by id resolve to a single template.
         */
        private val templateIdAttr = requiredTransient<DxtServerId>(
            "templateId",
            Indexing.UNIQUE
        )

        private val infoAttr = requiredTransient<McpServerTemplateInfo>(
            "info"
        )

        private val configAttr = requiredTransient<McpServerTemplateConfig>(
            "config"
        )

        context(_: ChangeScope)
        fun new(
            id: String,
            info: McpServerTemplateInfo,
            config: McpServerTemplateConfig
        ): McpServerTemplate = new {
            it[templateIdAttr] = DxtServerId(id)
            it[infoAttr] = info
            it[configAttr] = config
        }

        /**
         * Yields null when no template carries the given id.
         */
        fun mcpServerTemplate(serverTemplateId: DxtServerId): McpServerTemplate? = entity(templateIdAttr, serverTemplateId)
    }

}
