/*
 * Registers the five config entity types, each under a qualifier naming its companion class so the
 * EntityType<*> bindings stay apart. It also declares two named workers that run the request
 * handlers in Requests.kt; the auth handler gets its OAuthAuthService from Koin.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.koin.worker
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val mcpConfigModule = module {
  single<EntityType<*>>(TypeQualifier(McpServerTemplate.Companion::class)) { McpServerTemplate }
  single<EntityType<*>>(TypeQualifier(UserMcpServer.Companion::class)) { UserMcpServer }
  single<EntityType<*>>(TypeQualifier(RemoteServerAuthConfig.Companion::class)) { RemoteServerAuthConfig }
  single<EntityType<*>>(TypeQualifier(RemoteServerAuthRequest.Companion::class)) { RemoteServerAuthRequest }
  single<EntityType<*>>(TypeQualifier(CustomStdioServerRequest.Companion::class)) { CustomStdioServerRequest }

  worker("mcpConfigCustomStdioServerRequests") { handleCustomStdioServerRequests() }
  worker("mcpConfigRemoteServerAuthRequests") { handleRemoteServerAuthRequests(koin.get()) }
}
