/*
 * Declares the machine provisioning settings, such as the server URL, company branding,
 * authorization override, extra HTTPS trust certificates, extra headers, client key and IDE
 * analytics.
 */
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

/**
 * Machine provisioning config.
 */
interface TbeMachineConfig {
  val tbeServerUrl: String
  val companyName: String
  val companyLogoUrl: String?
  val overriddenAuthorization: String?
  val httpsTrustStore: List<X509Certificate>
  val browserUrl: String?
  val additionalHeaders: Map<String, String>
  val clientKey: String?
  val ideAnalytics: IdeAnalyticsConfig?
}
