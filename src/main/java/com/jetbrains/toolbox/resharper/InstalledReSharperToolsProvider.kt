package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperTool

interface InstalledReSharperToolsProvider<E> {
  val installedTools: Set<ReSharperTool<E>>
}
