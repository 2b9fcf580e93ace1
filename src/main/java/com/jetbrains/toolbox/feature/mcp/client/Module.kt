/*
 * Registers the MCP client entity types with Koin, plus a Job that runs connection handling on the
 * container's CoroutineScope and HttpClient.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.EntityType
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val mcpClientModule = module {
    // Entity types are registered under a qualifier naming their companion object
    single<EntityType<*>>(TypeQualifier(McpClientConnection.Companion::class)) { McpClientConnection }
    single<EntityType<*>>(TypeQualifier(McpClient.Companion::class)) { McpClient }

    // createdAtStart builds this Job when Koin starts, so connection handling begins without any
    // lookup.
    single<Job>(named("mcpClientModuleCoroutines"), createdAtStart = true) {
        get<CoroutineScope>().handleConnectionsToServers(get<HttpClient>())
    }
}
