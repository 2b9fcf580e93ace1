/*
 * A named provider that loads and saves a tool's state; saveState takes the state before the tool.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

interface StateProvider {
    val name: String
    fun loadState(tool: InstalledTool): Zga?
    fun saveState(state: Zga, tool: InstalledTool)
}
