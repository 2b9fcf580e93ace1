/*
 * Serializable request holding an application id, license text and installer path, written as
 * acceptLAAndInstallApplication when serialized.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("acceptLAAndInstallApplication")
class AcceptLicenseAndInstallRequest(
    val applicationId: String,
    val licenseText: String,
    val installerPath: String
) : SerializableBase()
