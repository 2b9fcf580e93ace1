/*
 * Gives a tool info its linked license entity, or null when none is linked.
 */
@file:JvmName("ToolLicenseEntityKt")

package com.jetbrains.toolbox.platform.tools.license.entities

import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

fun ToolInfoEntity.toolLicense(): ToolLicenseEntity? = ToolLicenseEntity.findByToolInfo(this)
