/*
 * Requests a downgrade of one application to a given target version, as a BaseSetting subtype
 * serialized under the name downgradeApplication.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("downgradeApplication")
class DowngradeApplication(
        val appId: String,
        val targetVersion: String) : BaseSetting() {
    companion object {
        @JvmStatic fun writeSelf(self: DowngradeApplication, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The base fields are written before appId and targetVersion, which are both required
            // strings with no default to skip.
            BaseSetting.writeSelf(self, output, serialDesc)
            output.encodeStringElement(serialDesc, 0, self.appId)
            output.encodeStringElement(serialDesc, 1, self.targetVersion)
        }
    }
}
