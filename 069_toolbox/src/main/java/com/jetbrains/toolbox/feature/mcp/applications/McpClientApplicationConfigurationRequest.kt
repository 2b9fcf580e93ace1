/*
 * Marks an MCP client application as having a configuration request, as an entity that holds one
 * required reference to that application. It uses EntityType rather than the durable type used for
 * the application itself. currentRequest looks the request up through that reference.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity

class McpClientApplicationConfigurationRequest(override val eid: EID) : Entity {
    val application by applicationAttr

    companion object : EntityType<McpClientApplicationConfigurationRequest>(McpClientApplicationConfigurationRequest::class, ::McpClientApplicationConfigurationRequest) {
        private val applicationAttr =
            requiredRef<McpClientApplication>("application", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

        fun create(scope: ChangeScope, application: McpClientApplication) = scope.new {
            it[applicationAttr] = application
        }

        /**
         * Returns null when no request references this application.
         */
        fun currentRequest(application: McpClientApplication): McpClientApplicationConfigurationRequest? {
            return entity(applicationAttr, application)
        }
    }
}
