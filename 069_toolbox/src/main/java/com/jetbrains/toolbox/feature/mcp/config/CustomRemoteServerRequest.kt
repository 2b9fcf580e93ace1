/*
 * Models a request to add a custom remote MCP server as a rhizomedb entity holding a title, URL,
 * transport, requested auth and an optional error message. The companion's createRequest builds
 * one inside a ChangeScope, and markError later records a failure on the same entity.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport

class CustomRemoteServerRequest(override val eid: Int) : Entity {
    companion object : EntityType<CustomRemoteServerRequest>(
        CustomRemoteServerRequest::class,
        ::CustomRemoteServerRequest
    ) {
        private val titleAttr = optionalTransient<String>("title")
        private val urlAttr = requiredTransient<String>("url")
        private val transportAttr = requiredTransient<McpRemoteServerTransport>("transport")
        private val authAttr = requiredTransient<RemoteServerRequestedAuth>("auth")
        private val errorMessageAttr = optionalTransient<String>("errorMessage")

        context(_: ChangeScope)
        fun createRequest(
            title: String?,
            url: String,
            transport: McpRemoteServerTransport,
            auth: RemoteServerRequestedAuth
        ): CustomRemoteServerRequest = new {
            // The title may be null, while the URL, transport and auth are required; errorMessage
            // is left unset here so the first markError call passes its check.
            it[titleAttr] = title
            it[urlAttr] = url
            it[transportAttr] = transport
            it[authAttr] = auth
        }
    }

    val title by titleAttr
    val url by urlAttr
    val transport by transportAttr
    val auth by authAttr
    val errorMessage by errorMessageAttr

    // An error can only be recorded once per request.
    context(_: ChangeScope)
    fun markError(error: String?) {
        // Throws IllegalStateException if a message is already stored; passing null leaves it
        // unset, so a later call still succeeds.
        check(errorMessage == null)
        this[errorMessageAttr] = error
    }

}
