package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.resharper.model.ReSharperTool

interface HiveManager<C> {
  /**
   * Returns the tool's stored hive, or picks, stores and returns a new one.
   */
  suspend fun getOrUpdateHive(tool: ReSharperTool<out C>): String
}
