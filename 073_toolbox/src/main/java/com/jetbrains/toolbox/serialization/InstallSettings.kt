/*
 * Holds installation settings: an AppFilter config and a mutable auto-install flag that defaults
 * to true. The companion write method encodes config at index 0 and the flag at index 1, omitting
 * either when it equals its default unless the encoder requests defaults.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
data class InstallSettings(
    val config: AppFilter = AppFilter(),
    @SerialName("install_automatically")
    var installAutomatically: Boolean = true
) {

    companion object COMPANION {
        // Writes a property only when it differs from its default, unless the format asks for defaults
        @JvmStatic
        public fun write(self: InstallSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // AppFilter is a data class, so a config equal to a new AppFilter() is treated as the
            // default and skipped.
            if (self.config != AppFilter() || output.shouldEncodeElementDefault(serialDesc, 0)) output.encodeSerializableElement(
                serialDesc,
                0,
                AppFilter.serializer(),
                self.config
            )
            // Because true is the default, only false is written unless defaults are requested.
            if (!self.installAutomatically || output.shouldEncodeElementDefault(serialDesc, 1)) output.encodeBooleanElement(serialDesc, 1, self.installAutomatically)
        }
    }
}
