/*
 * Serializable event, under the serial name jbPrivacyPolicyAccepted, that carries the accepted and
 * dataConsent flags as two booleans.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("jbPrivacyPolicyAccepted")
class JbPrivacyPolicyAcceptedEvent(val accepted: Boolean, val dataConsent: Boolean) : BaseSetting()
