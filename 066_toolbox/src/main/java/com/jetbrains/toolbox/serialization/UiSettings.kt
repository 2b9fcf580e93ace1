/*
 * Holds four UI preferences with defaults and writes them through a CompositeEncoder, leaving out
 * any property that still equals its default unless the format asks for defaults.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.PlatformInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
data class UiSettings(
    val name: String = "",
    @SerialName("window_mode") val windowMode: Boolean = PlatformInfo.isLinux(),
    val theme: ReleaseChannel = ReleaseChannel.Light,
    val language: Language = Language.EN
) {
    companion object {
        // Writes a property only when it differs from its default or the format asks for defaults
        @JvmStatic
        fun write(self: UiSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Element indexes 0 to 3 must match the element order of UiSettingsSerializer's
            // descriptor, which calls this between beginStructure and endStructure.
            if (self.name != "" || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeStringElement(serialDesc, 0, self.name)
            }
            // The default is recomputed from PlatformInfo.isLinux() at write time, so a value
            // equal to the current platform result counts as default and is omitted.
            if (self.windowMode != PlatformInfo.isLinux() || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeBooleanElement(serialDesc, 1, self.windowMode)
            }
            if (self.theme != ReleaseChannel.Light || output.shouldEncodeElementDefault(serialDesc, 2)) {
                output.encodeSerializableElement(serialDesc, 2, ReleaseChannelSerializer, self.theme)
            }
            if (self.language != Language.EN || output.shouldEncodeElementDefault(serialDesc, 3)) {
                output.encodeSerializableElement(serialDesc, 3, LanguageSerializer, self.language)
            }
        }
    }
}
