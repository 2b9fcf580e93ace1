/*
 * Declares the skipUpdate request, which needs both a productCode and a version string.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("skipUpdate")
class SkipUpdate(
    public val productCode: String,
    public val version: String
) : RequestBase()
