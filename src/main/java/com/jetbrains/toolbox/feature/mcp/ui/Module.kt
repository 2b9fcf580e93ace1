/*
 * Builds a Koin module that provides two UI renderers, named "mcp" and "mcp-server-details", and
 * starts a background job at startup. The job watches the settings flow and adds an MCP sidebar
 * item while mcpServerEnabled is true.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.server.mcpServerEnabled
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.module

val mcpUiModule = module {

    // Koin resolves the third constructor argument by its parameter type.
    single<UiRenderModule>(named("mcp")) { McpScreenRenderer(get<McpClientApplications>(), get<ToolManager>(), get()) }

    single<UiRenderModule>(named("mcp-server-details")) {
        McpServerCardScreenRenderer()
    }

    // Because createdAtStart is true, Koin builds this Job when the module loads, so the settings
    // watcher runs even if nothing asks for it.
    single<Job>(named("mcpUiCoroutines"), createdAtStart = true) {
        get<CoroutineScope>().launch {
            registerMcpSidebarItem(get())
        }
    }
}

// The MCP sidebar item exists only while the feature is enabled in settings.
private suspend fun registerMcpSidebarItem(settingsManager: SettingsManager) {
    // With distinctUntilChanged, edits to other settings pass through without re-running the block
    // below.
    settingsManager.settings
        .map { it.mcpServerEnabled }
        .distinctUntilChanged()
        .collectLatest { isFeatureEnabled ->
            if(isFeatureEnabled) {
                val newSidebarEntity = change {
                    SidebarItemEntity.new("MCP", Statics.MCP_LOGO, "mcp")
                }

                // awaitCancellation never returns. The block ends only when collectLatest cancels
                // it on the next distinct flag value, for example a change from true to false.
                newSidebarEntity.useEntity {
                    awaitCancellation()
                }
            }
        }
}
