/*
 * Serializable request that pairs a certificate fingerprint with a flag saying whether it was
 * accepted.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("acceptUntrustedCertificate")
class AcceptUntrustedCertificateRequest(
    val fingerprint: String,
    val accepted: Boolean
) : SerializableBase()
