package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeCodeApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeDesktopApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.impl.McpClientApplicationsImpl
import com.jetbrains.toolbox.feature.mcp.applications.impl.detectWhenHandlerAppears
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The MCP client applications (Claude Code, Claude Desktop): each handler is an entity type of the
 * store, and each one that appears there detects its application from the start on.
 */
val mcpApplicationsModule = module {
  single<EntityType<*>>(TypeQualifier(McpClientApplicationConfigurationRequest.Companion::class)) { McpClientApplicationConfigurationRequest }
  single<EntityType<*>>(TypeQualifier(ClaudeCodeApplicationHandler::class)) { ClaudeCodeApplicationHandler(get(), get(), get()) }
  single<EntityType<*>>(TypeQualifier(ClaudeDesktopApplicationHandler::class)) { ClaudeDesktopApplicationHandler(get(), get(), get()) }

  single<McpClientApplications> {
    McpClientApplicationsImpl(get<CoroutineScope>(), getAll<EntityType<*>>().filterIsInstance<McpClientApplicationHandler>())
  }

  single<Job>(named("mcpApplicationsDetection"), createdAtStart = true) {
    get<CoroutineScope>().detectWhenHandlerAppears()
  }
}
