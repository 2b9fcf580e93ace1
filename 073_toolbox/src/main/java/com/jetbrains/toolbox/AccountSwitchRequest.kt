/*
 * Defines the account-switch request; its write helper first lets RequestBase write, then encodes
 * accountName as string element 0, so element order must match the descriptor.
 */
package com.jetbrains.toolbox

import c.b.Serializable
import c.b.SerialName
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder

/** Switch to a different Jetbrains Account */
@Serializable
@SerialName("jbAccountSwitch")
class AccountSwitchRequest(val accountName: String
) : RequestBase() {

  companion object {
    @JvmStatic
    fun write(
      self: AccountSwitchRequest,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor
    ) {
      RequestBase.write(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.accountName)
    }

  }
}
