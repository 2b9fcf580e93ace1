/*
 * Serializable RequestBase request pairing an application name with a version string, serial name
 * "updateApplication".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("updateApplication")
internal class UpdateApplication(
    val name: String,
    val version: String
) : RequestBase() {
    companion object
}
