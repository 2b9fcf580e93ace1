/*
 * Request wrapping a free-form JSON object payload, serialized under the "installFeedjet" name.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

@Serializable
@SerialName("installFeedjet")
@Suppress("unused")
public class InstallFeedjet(
    public val payload: JsonObject,
) : RequestBase()
