/*
 * Serializable Marker subclass carrying one account id under the serial name jbAccountSwitch;
 * write emits the inherited Marker data first, then the id.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("jbAccountSwitch")
class AccountSwitchAction(val accountId: String) : Marker() {

    companion object {
        @JvmStatic fun write(`self`: AccountSwitchAction, `output`: CompositeEncoder, `desc`: SerialDescriptor): Unit {
            Marker.write(self, output, desc)
            // The id goes out as string element 0, the first element of the descriptor.
            output.encodeStringElement(desc, 0, `self`.accountId)
        }
    }

}
