/*
 * Privacy-policy request holding two flags; write lets RequestBase write first, then encodes
 * accepted and acknowledged as boolean elements 0 and 1, which must stay in descriptor order.
 */
package com.jetbrains.toolbox

import c.b.Serializable
import c.b.SerialName
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder

@Serializable
@SerialName("jbPrivacyPolicyAccepted")
class PrivacyPolicyAccepted(val accepted: Boolean, val acknowledged: Boolean
) : RequestBase() {

  companion object {
    @JvmStatic
    fun write(
      self: PrivacyPolicyAccepted,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor
    ) {
      RequestBase.write(self, output, serialDesc)
      output.encodeBooleanElement(serialDesc, 0, self.accepted)
      output.encodeBooleanElement(serialDesc, 1, self.acknowledged)
    }

  }
}
