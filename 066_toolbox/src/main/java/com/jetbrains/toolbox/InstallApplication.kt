/*
 * Serializable action giving an application's name and path, encoded under the name
 * "installApplication".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
@SerialName("installApplication")
class InstallApplication(
    val name: String,
    val path: String
) : AbstractAction() {
}
