/*
 * Describes a request, serialized under the name rollbackApplication, that carries an application
 * id and a version. Its companion writeSelf encodes the inherited AbstractAction part first and
 * then the two strings.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("rollbackApplication")
class RollbackApplicationRequest(
    val applicationId: String,
    val version: String,
) : AbstractAction() {

    companion object {
        @JvmStatic
        fun writeSelf(
            self: RollbackApplicationRequest,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            // The class's own properties follow at indices 0 and 1, in constructor order, which
            // must match the element order in serialDesc.
            AbstractAction.writeSelf(self = self, output = output, serialDesc = serialDesc)
            output.encodeStringElement(descriptor = serialDesc, index = 0, value = self.applicationId)
            output.encodeStringElement(descriptor = serialDesc, index = 1, value = self.version)
        }
    }
}
