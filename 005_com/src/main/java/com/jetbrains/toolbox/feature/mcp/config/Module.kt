/*
 * Wires the MCP config feature into Koin. It registers the three entity types, a shared
 * UserMcpServers implementation and a Job that starts handling remote-server login requests on the
 * shared CoroutineScope.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.integration.UrlHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

public val mcpConfigModule: Module = module {
    // Each entity type is registered as an EntityType singleton, qualified by its companion class
    single<EntityType<*>>(TypeQualifier(McpServerTemplate.Companion::class)) { McpServerTemplate }
    single<EntityType<*>>(TypeQualifier(UserMcpServer.Companion::class)) { UserMcpServer }
    single<EntityType<*>>(TypeQualifier(LoginRequest.Companion::class)) { LoginRequest }

    // A single instance bound to the interface, so every consumer shares the same state and scope.
    single { UserMcpServersImpl(get<CoroutineScope>()) } bind UserMcpServers::class

    // createdAtStart runs the handler when Koin starts, not on first lookup, and the name marks
    // which Job this is.
    single<Job>(named("mcpConfigCoroutines"), createdAtStart = true) {
        val scope = get<CoroutineScope>()
        handleRemoteServerLoginRequests(scope, get<UrlHandler>())
    }
}
