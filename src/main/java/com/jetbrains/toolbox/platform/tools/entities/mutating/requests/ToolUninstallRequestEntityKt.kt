/*
 * Adds a ToolInfoEntity extension that returns the tool's uninstall request, or null if there is
 * none, by delegating to the companion's findByToolInfo.
 */
@file:JvmName("ToolUninstallRequestEntityKt")

package com.jetbrains.toolbox.platform.tools.entities.mutating.requests

import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * Returns the [ToolUninstallRequestEntity] associated with this [ToolInfoEntity].
 */
fun ToolInfoEntity.toolUninstallRequest(): ToolUninstallRequestEntity? = with(ToolUninstallRequestEntity) {
    findByToolInfo(this@toolUninstallRequest)
}
