package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.tools.model.InstalledTool

class InstalledReSharperToolsProviderImpl(
  private val toolManagerProvider: ToolManagerProvider
) : InstalledReSharperToolsProvider<ReSharperToolExtension> {

  /**
   * Resolved on first use rather than at construction.
   */
  private val toolManager by lazy { toolManagerProvider.toolManager }

  /**
   * Recomputed on each read. Entries that aren't installed or have no extension are dropped, equal
   * results collapse in the set, and the channel's installation directory becomes the installer
   * directory.
   */
  override val installedTools: Set<ReSharperTool<ReSharperToolExtension>>
    get() = toolManager.model.value.values
      .mapNotNullTo(mutableSetOf()) { state ->
        (state.tool as? InstalledTool)
          ?.let { installedTool ->
            installedTool.reSharperExtension?.let { extension ->
              createReSharperTool(
                extension,
                installedTool,
                state.channel.installationDirectory
              )
            }
          }
      }
}
