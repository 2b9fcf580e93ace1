/*
 * Serializable RequestBase request pairing an application name with a location string, serial name
 * "updateLocalApplication".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("updateLocalApplication")
internal class UpdateLocalApplication(
    val name: String,
    val location: String
) : RequestBase() {
    companion object
}
