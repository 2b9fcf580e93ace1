/*
 * Serializable Marker subclass holding one url string under the serial name openLink.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("openLink")
class OpenLinkAction(val url: String) : Marker() {

    companion object {
        @JvmStatic fun write(`self`: OpenLinkAction, `output`: CompositeEncoder, `desc`: SerialDescriptor): Unit {
            // Marker's data is written first, then the url as string element 0.
            Marker.write(self, output, desc)
            output.encodeStringElement(desc, 0, `self`.url)
        }
    }

}
