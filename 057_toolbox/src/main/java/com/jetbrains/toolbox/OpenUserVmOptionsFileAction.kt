/*
 * Serializable Marker subclass holding a project id and a VM options file string under the serial
 * name openUserVmOptionsFile.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("openUserVmOptionsFile")
class OpenUserVmOptionsFileAction(val projectId: String, val vmOptionsFile: String) : Marker() {

    companion object {
        @JvmStatic fun write(`self`: OpenUserVmOptionsFileAction, `output`: CompositeEncoder, `desc`: SerialDescriptor): Unit {
            // Marker's data is written first; both strings then follow as elements 0 and 1, in the
            // order projectId, then vmOptionsFile.
            Marker.write(self, output, desc)
            output.encodeStringElement(desc, 0, `self`.projectId)
            output.encodeStringElement(desc, 1, `self`.vmOptionsFile)
        }
    }

}
