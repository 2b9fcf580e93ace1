@file:JvmName("InstalledToolEntityKt")

package com.jetbrains.toolbox.platform.tools.entities

/**
 * The installed entry of this tool, or null while it is not installed.
 */
fun ToolInfoEntity.installedTool(): InstalledToolEntity? = InstalledToolEntity.findByToolInfo(this)
