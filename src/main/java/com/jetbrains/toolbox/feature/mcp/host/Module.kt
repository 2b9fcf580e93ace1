/*
 * Wires the MCP host feature into Koin: it pulls in the client and config modules, registers both
 * entity types under qualifiers named after their companions, and eagerly starts a job that
 * connects the configured servers in the shared coroutine scope.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.feature.mcp.client.mcpClientModule
import com.jetbrains.toolbox.feature.mcp.config.mcpConfigModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.qualifier.named
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val mcpHostModule = module {
    includes(
        mcpClientModule,
        mcpConfigModule,
    )

    single<EntityType<*>>(TypeQualifier(McpHost.Companion::class)) { McpHost }

    single<EntityType<*>>(TypeQualifier(McpHostServerLink.Companion::class)) { McpHostServerLink }

    // connects the configured servers at startup
    single<Job>(named("mcpHostCoroutines"), createdAtStart = true) {
        get<CoroutineScope>().connectServers()
    }
}
