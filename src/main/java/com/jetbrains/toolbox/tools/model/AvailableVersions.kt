/*
 * Serializable model of a list of versions, each carrying its latest build, with custom
 * serializers for build numbers and ISO-8601 release times.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class AvailableVersions(

    val versions: List<Version>
) {
    /**
     * Input may omit downloadSize and vendorInstalled, which default to null and false; released
     * is nullable but has no default, so with default settings it must be present.
     */
    @Serializable
    data class Build(

        @Serializable(with = BuildNumberSerializer::class)
        val id: BuildNumber,
        @Serializable(with = LocalDateTimeIso8601Serializer::class)
        val released: LocalDateTime?,
        val downloadSize: Long? = null,
        val vendorInstalled: Boolean = false,
    )

    @Serializable
    data class Version(

        val versionName: String,
        val stable: Boolean,
        val whatsNewAvailable: Boolean,
        val latestBuild: Build,
        val qualityName: String,
    )
}
