/*
 * Declares the saveStorage request, whose storage, key and value fields are all nullable and
 * default to null, so a sender can leave any of them out.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonElement
import c.b.e.JsonObject

@Serializable
@SerialName("saveStorage")
class SaveStorageRequest(
    public val storage: JsonObject? = null,
    public val `key`: String? = null,
    public val `value`: JsonElement? = null
) : RequestBase()
