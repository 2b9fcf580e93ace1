/*
 * Serializable RequestBase request giving an application name and path, with serial name
 * "uninstallApplication".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("uninstallApplication")
internal class UninstallApplication(
    val name: String,
    val path: String
) : RequestBase() {
    companion object
}
