/*
 * Holds the ToolId constant that JunieDescriptor reports as its toolId.
 */
package com.jetbrains.toolbox.junie

import com.jetbrains.toolbox.platform.tools.ToolId

object WellKnownApplications {
  val Junie: ToolId = ToolId("JunieCLI")
}
