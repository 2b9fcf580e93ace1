/*
 * Contract for processing an installed tool with settings, in blocking and suspending forms.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings2

interface ItemHandler2 {
    fun handle(item: InstalledTool, model: AppSettings2)
    suspend fun handleAsync(item: InstalledTool, model: AppSettings2)
}
