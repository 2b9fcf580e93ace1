/*
 * Read-only settings for this machine that tie the client to one server, with its branding, trust,
 * headers and analytics; a null member means that setting is absent.
 */
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate
import kotlinx.datetime.Instant

interface TbeMachineConfig {
    val tbeServerUrl: String
    val companyName: String
    val companyLogoUrl: String?
    val overriddenAuthorization: String?
    val expiresAt: Instant?
    val httpsTrustStore: List<X509Certificate>
    val browserUrl: String?
    val additionalHeaders: Map<String, String>
    val ideAnalytics: IdeAnalyticsConfig?
    val organizationSignatureManifest: String?
}
