/*
 * Serializable type holding one URL string, encoded under the serial name "openLink".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("openLink")
public class OpenLink(public val url: String) : SerializableBase() {
    public companion object
}
