/*
 * Serializable request that carries a certificate fingerprint and whether it was accepted.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("acceptUntrustedCertificate")
class AcceptCertificateRequest(
    val fingerprint: String,
    val accepted: Boolean
) : RequestBase()
