package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.clientExtension

/**
 * Whether the tool bundles a frontend (the client of its remote development), whose own settings
 * the organization configures apart from the IDE's.
 */
val EphemeralTool.hasConfigurableFrontend: Boolean
  get() = clientExtension != null
