/*
 * Reports whether the current model snapshot has any channel whose tool is jetBrainsClient.
 */
@file:JvmName("ToolManagerKt")

package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.WellKnownApplications

fun ToolManager.hasFrontendTools(): Boolean {
  return model.value.values.any { it.tool.toolId == WellKnownApplications.jetBrainsClient }
}
