/*
 * Describes a saveInstallLocation request that carries a single install location string, which
 * writeSelf writes after the AbstractAction part.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("saveInstallLocation")
class SaveInstallLocationRequest(
    val installLocation: String,
) : AbstractAction() {

    companion object {
        @JvmStatic
        fun writeSelf(
            self: SaveInstallLocationRequest,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            // Inherited state is written before the only own element, installLocation, which takes
            // index 0 in serialDesc.
            AbstractAction.writeSelf(self = self, output = output, serialDesc = serialDesc)
            output.encodeStringElement(descriptor = serialDesc, index = 0, value = self.installLocation)
        }
    }
}
