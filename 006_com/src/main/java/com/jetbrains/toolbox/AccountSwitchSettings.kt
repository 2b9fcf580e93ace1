/*
 * Serializable request, tagged jbAccountSwitch, that carries the id of the account to switch to.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("jbAccountSwitch")
class AccountSwitchSettings(val accountId: String) : BaseRequest()
