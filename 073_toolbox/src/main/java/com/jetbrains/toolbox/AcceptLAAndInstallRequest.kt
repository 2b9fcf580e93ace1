/*
 * Serializable RequestBase subtype that carries an application id, an install path and a checksum.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("acceptLAAndInstallApplication")
class AcceptLAAndInstallRequest(
    val applicationId: String,
    val installPath: String,
    val checksum: String
) : RequestBase()
