/*
 * A ToolboxCommand holding an application name and version string, both read-only.
 */
package com.jetbrains.toolbox

import c.b.Gr
import c.b.Gs

@Gs
@Gr("installApplication")
class InstallApplicationParams(
  val appName: String,
  val version: String
) : ToolboxCommand()
