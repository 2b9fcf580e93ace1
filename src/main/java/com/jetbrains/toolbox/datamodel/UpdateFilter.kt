package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFilter(
        /**
         * Id of the application to be filtered
         */
        @SerialName("application_type") val applicationId: String? = null,
        /**
         * Quality of the version to be filtered
         */
        @SerialName("quality_filter") val quality: ApplicationQuality = ApplicationQuality.Default,
        /**
         * Major versions from which we have to filter the other updates
         */
        @SerialName("version_filter") var version: ApplicationMajorVersion? = null,
        /**
         * Versions from a particular application that should be skipped
         */
        @SerialName("skipped_filter") val skipped: MutableList<String> = mutableListOf()
)
