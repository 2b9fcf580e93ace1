/*
 * Serializable type pairing a project ID with a favorite flag, encoded under the serial name
 * "projects:markFavorite".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("projects:markFavorite")
public class MarkProjectFavorite(public val projectId: String, public val favorite: Boolean) : SerializableBase() {
    public companion object
}
