/*
 * Defines the activateApplication request as a serializable BaseSetting subtype. Its companion
 * writeSelf writes the base part first, then the application id and name, then the optional
 * parameters as elements 0 to 2.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("activateApplication")
class ActivateApplication(
        val applicationId: String,
        val applicationName: String,
        val parameters: JsonObject? = null) : BaseSetting() {
    companion object {
        /**
         * The element indexes must match the descriptor's property order, so reordering the
         * constructor properties means changing these indexes too.
         */
        @JvmStatic fun writeSelf(self: ActivateApplication, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseSetting.writeSelf(self, output, serialDesc)
            output.encodeStringElement(serialDesc, 0, self.applicationId)
            output.encodeStringElement(serialDesc, 1, self.applicationName)
            // Optional parameters are written only when set or when defaults must be encoded
            if (self.parameters != null || output.shouldEncodeElementDefault(serialDesc, 2)) output.encodeNullableSerializableElement(serialDesc, 2, JsonObject.serializer(), self.parameters)
        }
    }
}
