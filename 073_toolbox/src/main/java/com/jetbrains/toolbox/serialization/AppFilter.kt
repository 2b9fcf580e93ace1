/*
 * Describes an application filter as a serializable data class with four optional properties, each
 * stored under a snake_case serial name. The companion write method emits them to a
 * CompositeEncoder at descriptor indices 0 to 3. It skips each property that equals its default,
 * unless the encoder reports that defaults should be encoded.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
data class AppFilter(
    @SerialName("application_type")
    val applicationType: String? = null,
    @SerialName("quality_filter")
    val qualityFilter: QualityFilter = QualityFilter.defaultFilter(),
    @SerialName("version_filter")
    val versionFilter: Rank? = null,
    @SerialName("skipped_filter")
    val skippedFilter: List<String> = mutableListOf()
) {

    companion object {
        // Writes a property only when it differs from its default, unless the format asks for defaults
        @JvmStatic
        public fun write(self: AppFilter, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Index 0 must match applicationType's position in the descriptor; null is written
            // only when the encoder requests defaults.
            if (self.applicationType != null || output.shouldEncodeElementDefault(serialDesc, 0)) output.encodeNullableSerializableElement(
                serialDesc,
                0,
                String.serializer(),
                self.applicationType
            )
            // The value is compared by equals with a freshly built defaultFilter() result, so a
            // filter equal to it is omitted.
            if (self.qualityFilter != QualityFilter.defaultFilter() || output.shouldEncodeElementDefault(serialDesc, 1)) output.encodeSerializableElement(
                serialDesc,
                1,
                QualityFilter.serializer(),
                self.qualityFilter
            )
            if (self.versionFilter != null || output.shouldEncodeElementDefault(serialDesc, 2)) output.encodeNullableSerializableElement(
                serialDesc,
                2,
                Rank.serializer(),
                self.versionFilter
            )
            // List equality is element-wise, so any empty list counts as the default and is
            // skipped, while listOf("x") is written.
            if (self.skippedFilter != mutableListOf<kotlin.String>() || output.shouldEncodeElementDefault(serialDesc, 3)) output.encodeSerializableElement(
                serialDesc,
                3,
                ListSerializer(String.serializer()),
                self.skippedFilter
            )
        }
    }
}
