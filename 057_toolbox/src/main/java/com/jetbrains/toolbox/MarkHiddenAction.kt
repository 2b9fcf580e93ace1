/*
 * Serializable Marker subclass pairing a project id with a hidden flag under the serial name
 * projects:markHidden.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("projects:markHidden")
class MarkHiddenAction(val projectId: String,
                                           val hidden: Boolean) : Marker() {

    companion object {
        @JvmStatic fun write(`self`: MarkHiddenAction, `output`: CompositeEncoder, `desc`: SerialDescriptor): Unit {
            // Marker's data is written before this class's elements, which use indexes 0 and 1 in
            // the order projectId, then hidden.
            Marker.write(self, output, desc)
            output.encodeStringElement(desc, 0, `self`.projectId)
            output.encodeBooleanElement(desc, 1, `self`.hidden)
        }
    }

}
