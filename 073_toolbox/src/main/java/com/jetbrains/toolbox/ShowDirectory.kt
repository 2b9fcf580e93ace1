/*
 * Declares the showDirectory request, which carries one required, non-null path string.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("showDirectory")
class ShowDirectory(public val path: String) : RequestBase()
