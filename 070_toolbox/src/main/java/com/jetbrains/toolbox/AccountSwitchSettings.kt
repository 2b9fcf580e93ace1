/*
 * Serializable BaseMessage subtype, tagged jbAccountSwitch when serialized, carrying one account
 * name.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("jbAccountSwitch")
@Serializable
internal class AccountSwitchSettings(val accountName: String) : BaseMessage()
