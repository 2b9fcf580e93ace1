/*
 * Carries one AppManifest as a Message. writeSelf calls Message.writeSelf before handing the
 * manifest to output.a at index 0, along with AppManifest.serializer().
 */
package com.jetbrains.toolbox

import c.b.FA
import c.b.b.FL
import c.b.c.Gl
import com.jetbrains.toolbox.serialization.AppManifest

@FA
data class ServiceRef(val reference: AppManifest) : Message() {
    companion object {
        @JvmStatic
        fun writeSelf(self: ServiceRef, output: Gl, serialDesc: FL) {
            Message.writeSelf(self, output, serialDesc)
            output.a(serialDesc, 0, AppManifest.serializer(), self.reference)
        }
    }
}
