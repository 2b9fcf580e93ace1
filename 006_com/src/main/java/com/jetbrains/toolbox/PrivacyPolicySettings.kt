/*
 * Serializable request, tagged jbPrivacyPolicyAccepted, that carries the privacy-policy and
 * telemetry acceptance flags.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("jbPrivacyPolicyAccepted")
class PrivacyPolicySettings(val privacyPolicyAccepted: Boolean, val telemetryAccepted: Boolean) : BaseRequest()
