package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications

/**
 * True when the tool should be treated as hidden.
 */
val ApplicationType.hidden: Boolean
    get() = this == WellKnownApplications.jetBrainsClient || this == WellKnownApplications.toolbox

/**
 * Hidden-state convenience property derived from this tool's [EphemeralTool.toolId].
 */
val EphemeralTool.hidden: Boolean
    get() = toolId.hidden
