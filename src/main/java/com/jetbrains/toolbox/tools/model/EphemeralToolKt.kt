/*
 * Treats a tool as hidden only when its id equals the JetBrains Client or Toolbox id, and an
 * EphemeralTool takes its hidden flag from its toolId.
 */
@file:JvmName("EphemeralToolKt")

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications

val ToolId.hidden: Boolean
    get() = this == WellKnownApplications.jetBrainsClient || this == WellKnownApplications.toolbox

val EphemeralTool.hidden: Boolean
    get() = toolId.hidden
