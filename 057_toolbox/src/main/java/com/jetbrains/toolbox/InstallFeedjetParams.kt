/*
 * A ToolboxCommand wrapping a single read-only JsonObject payload.
 */
package com.jetbrains.toolbox

import c.b.Gr
import c.b.Gs
import c.b.e.JsonObject

@Gs
@Gr("installFeedjet")
class InstallFeedjetParams(
  val payload: JsonObject) : ToolboxCommand()
