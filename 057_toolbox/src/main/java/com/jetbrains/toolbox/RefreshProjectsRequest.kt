package com.jetbrains.toolbox

import c.b.Gr
import c.b.Gs

/**
 * Request to refresh toolbox projects
 */
@Gs
@Gr("projects:refresh")
object RefreshProjectsRequest : ToolboxCommand()
