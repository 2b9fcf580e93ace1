/*
 * Serializable model of available versions, each with stability and what's-new flags, a quality
 * name and its latest build, whose number and ISO-8601 release time use dedicated serializers.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class AvailableVersions (

    val versions: List<Version>

) {
    @Serializable
    data class Version (
        val versionName: String,
        val stable: Boolean,
        val whatsNewAvailable: Boolean,
        val latestBuild: Build,
        val qualityName: String,
    )

    /**
     * The release time is nullable, so a build may carry no release timestamp.
     */
    @Serializable
    data class Build (
        @Serializable(with = BuildNumberSerializer::class)
        val id: BuildNumber,
        @Serializable(with = LocalDateTimeIso8601Serializer::class)
        val released: LocalDateTime?,
    )
}
