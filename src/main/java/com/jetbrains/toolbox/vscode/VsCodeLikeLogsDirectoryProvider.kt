package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * The VS Code-like editors keep their logs in `logs` under their user data folder, which sits in
 * the platform's configuration root (AppData\Roaming, Application Support, ~/.config) under the
 * product's short name. Null for any other tool.
 */
class VsCodeLikeLogsDirectoryProvider(
  private val wellKnownPaths: WellKnownPaths,
) : ToolLogsDirectoryProvider {
  override fun provideLogsDirectoryFor(toolInstance: ToolInstance): Path? {
    val userDataFolderName = when (toolInstance.tool.toolId) {
      WellKnownApplications.vsCode -> "Code"
      WellKnownApplications.vsCodium -> "VSCodium"
      WellKnownApplications.cursor -> "Cursor"
      WellKnownApplications.windsurf -> "Windsurf"
      else -> return null
    }
    return wellKnownPaths.configHome / userDataFolderName / "logs"
  }
}
