/*
 * Serializable type carrying one account ID, encoded under the serial name "jbAccountSwitch".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("jbAccountSwitch")
public class AccountSwitch(public val accountId: String) : SerializableBase() {
    public companion object
}
