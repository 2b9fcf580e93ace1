/*
 * Serializable BaseMessage subtype, tagged jbPrivacyPolicyAccepted, carrying the
 * privacy-acceptance and data-sharing flags.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("jbPrivacyPolicyAccepted")
@Serializable
internal class PrivacyPolicySettings(val privacyAccepted: Boolean, val dataSharingEnabled: Boolean) : BaseMessage()
