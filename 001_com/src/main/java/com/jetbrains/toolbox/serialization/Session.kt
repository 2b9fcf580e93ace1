/*
 * Serializable pairing of session info with settings; settings is stored under the serial name
 * major_version.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val info: SessionInfo,
    @SerialName("major_version")
    val settings: StatusInfo
) {
    companion object {}
}
