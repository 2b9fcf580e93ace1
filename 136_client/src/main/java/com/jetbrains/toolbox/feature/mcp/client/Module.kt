package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.koin.worker
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

internal val mcpClientModule = module {
  // Entity types are registered as EntityType singletons, qualified by their companion class
  single<EntityType<*>>(TypeQualifier(McpClientConnection.Companion::class)) { McpClientConnection }
  single<EntityType<*>>(TypeQualifier(McpClient.Companion::class)) { McpClient }

  // Koin resolves both get() arguments from the parameter types of handleConnectionsToServers.
  worker("mcpClientModuleCoroutines") {
    handleConnectionsToServers(this, get(), get())
  }
}
