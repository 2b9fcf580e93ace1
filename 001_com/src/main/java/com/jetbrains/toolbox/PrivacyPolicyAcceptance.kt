/*
 * Serializable type recording two booleans, accepted and sharing, encoded under the serial name
 * "jbPrivacyPolicyAccepted".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("jbPrivacyPolicyAccepted")
public class PrivacyPolicyAcceptance(public val accepted: Boolean, public val sharing: Boolean) : SerializableBase() {
    public companion object
}
