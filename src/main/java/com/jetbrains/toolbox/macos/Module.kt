package com.jetbrains.toolbox.macos

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * macOS only: the tool refresh step that names each tool's .app bundle (the custom name, else the
 * tool's name with its version as needed). Elsewhere the module holds nothing.
 */
val macOSmodule = module {
  if (Os.current == Os.Mac) {
    single { MacOSAppRenamer(get(), get()) } binds arrayOf(OsIntegration::class, ToolRefreshHandler::class)
  }
}
