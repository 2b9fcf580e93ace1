/*
 * Registers the server entity types with Koin and pulls in the host module. An eagerly created
 * single launches a coroutine that runs linkServers inside whenBuiltinServerIsOnline, then starts
 * the MCP server on the same scope.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.feature.mcp.host.linkServers
import com.jetbrains.toolbox.feature.mcp.host.mcpHostModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val mcpServerModule = module {
  includes(mcpHostModule)
  single<EntityType<*>>(TypeQualifier(BuiltinMcpServer.Companion::class)) { BuiltinMcpServer }
  single<EntityType<*>>(TypeQualifier(BuiltinMcpServerAuth.Companion::class)) { BuiltinMcpServerAuth }
  single<EntityType<*>>(TypeQualifier(McpServerSession.Companion::class)) { McpServerSession }

  // createdAtStart makes this block run when Koin starts rather than on first lookup.
  single(named("mcpServerCoroutines"), createdAtStart = true) {
    get<CoroutineScope>().launch {
      whenBuiltinServerIsOnline {
        linkServers()
      }
    }
    get<CoroutineScope>().startMcpServer(get())
  }
}
