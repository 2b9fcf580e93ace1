package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeCodeApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeDesktopApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.impl.McpClientApplicationsImpl
import com.jetbrains.toolbox.feature.mcp.applications.impl.detectWhenHandlerAppears
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The MCP client applications (Claude Code, Claude Desktop): each handler is an entity type that is
 * registered in the store once it is up (the handlers use services that run in the store's context),
 * and each one that appears there detects its application from then on; a configuration request (the
 * MCP page's "Configure") is handled as it comes.
 */
val mcpApplicationsModule = module {
  single<EntityType<*>>(TypeQualifier(McpClientApplicationConfigurationRequest.Companion::class)) { McpClientApplicationConfigurationRequest }
  single<McpClientApplicationHandler>(TypeQualifier(ClaudeCodeApplicationHandler::class)) { ClaudeCodeApplicationHandler(get(), get(), get()) }
  single<McpClientApplicationHandler>(TypeQualifier(ClaudeDesktopApplicationHandler::class)) { ClaudeDesktopApplicationHandler(get(), get(), get()) }

  single<McpClientApplications> {
    McpClientApplicationsImpl(get<CoroutineScope>(), getAll<McpClientApplicationHandler>())
  }

  single<Job>(named("mcpApplicationsDetection"), createdAtStart = true) {
    val handlers = getAll<McpClientApplicationHandler>()
    get<CoroutineScope>().apply { launch { change { handlers.forEach { register(it) } } }; handleConfigurationRequests() }.detectWhenHandlerAppears()
  }
}
