/*
 * Declares the showLogFile request, whose logFile string is nullable but has no default.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("showLogFile")
class ShowLogFile(public val logFile: String?) : RequestBase()
