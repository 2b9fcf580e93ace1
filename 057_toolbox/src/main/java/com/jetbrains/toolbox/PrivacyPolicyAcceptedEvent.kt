package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("jbPrivacyPolicyAccepted")
class PrivacyPolicyAcceptedEvent(
    val isAccepted: Boolean,
    val isAcknowledged: Boolean
) : Marker()
