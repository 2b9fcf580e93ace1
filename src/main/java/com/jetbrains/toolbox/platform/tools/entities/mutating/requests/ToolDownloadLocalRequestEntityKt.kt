/*
 * Adds a ToolInfoEntity extension that calls the companion's findByToolInfo. It passes the
 * labelled receiver, so the tool, not the companion, is looked up.
 */
@file:JvmName("ToolDownloadLocalRequestEntityKt")

package com.jetbrains.toolbox.platform.tools.entities.mutating.requests

import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * Returns the [ToolDownloadLocalRequestEntity] associated with this [ToolInfoEntity].
 */
fun ToolInfoEntity.toolDownloadLocalRequest(): ToolDownloadLocalRequestEntity? = with(ToolDownloadLocalRequestEntity) {
    findByToolInfo(this@toolDownloadLocalRequest)
}
