/*
 * Models the catalogue of tools a feed offers: each entry pairs its identity and display text with
 * supported languages, latest stable build and optional licensing and freshness data.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.LocalDate

/**
 * Omitting feedSource yields FeedSource.Undefined.
 */
data class AvailableToolsList(
    val tools: List<Tool>,
    val feedSource: FeedSource = FeedSource.Undefined,
) {
    data class Tool(
        val toolId: ToolId,

        val name: String,
        val icon: ImageId?,
        val vendor: String?,
        val description: String,
        val htmlDescription: String?,
        val launched: LocalDate?,

        val languages: List<SupportedLanguage>,

        val latestStableBuild: BuildNumber,
        val latestStableVersionName: String,

        val freshnessPeriod: FreshnessPeriod?,
        val licenseInfo: LicenseInfo?,
    ) {
        object Factory
    }

    object Factory

    companion object {
        /**
         * Equals any list built from no tools with the default source, since data-class equality
         * compares fields.
         */
        val empty = AvailableToolsList(emptyList())
    }
}
