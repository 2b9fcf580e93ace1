/*
 * Serializable type holding a file path and an editor command string, encoded under the serial
 * name "openUserVmOptionsFile".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("openUserVmOptionsFile")
public class OpenUserVmOptionsFile(public val path: String, public val editorCommand: String) : SerializableBase() {
    public companion object
}
