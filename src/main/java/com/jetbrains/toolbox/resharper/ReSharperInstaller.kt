package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperTool

interface ReSharperInstaller<E> {
  suspend fun install(toolToInstall: ReSharperTool<out E>)
  suspend fun uninstall(installedTool: ReSharperTool<out E>)
  suspend fun getWizardArguments(installedTool: ReSharperTool<out E>): List<String>?
}
