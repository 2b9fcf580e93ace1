/*
 * Read-only machine settings: server URL, company branding, optional authorization override and
 * browser URL, trusted HTTPS certificates and extra headers.
 */
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

interface TbeMachineConfig {
    val tbeServerUrl: String
    val companyName: String
    val companyLogoUrl: String?
    val overriddenAuthorization: String?
    val httpsTrustStore: List<X509Certificate>
    val browserUrl: String?
    val additionalHeaders: Map<String, String>
}
