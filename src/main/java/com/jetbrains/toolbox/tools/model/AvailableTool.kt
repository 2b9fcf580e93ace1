/*
 * Holds one tool entry from the feed in a serializable form. The companion's of function copies a
 * feed Tool's fields unchanged, and kotlinx.serialization converts instances to and from its
 * formats. No state is shared and no call order is needed; toolId only reads back applicationType.
 * When decoded input lacks deprecated or freeForNonCommercialUse, those fields fall back to false.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.Activation
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.ProductOverview
import com.jetbrains.toolbox.feed.SupersededApplication
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.UninstallOptions
import com.jetbrains.toolbox.feed.Vendor
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Built from a feed tool by `of`, or from a feed item by ToolBuild.of. `launched` is written as
 * ISO-8601 text and may be null.
 */
@Serializable
data class AvailableTool(
    val applicationType: ApplicationType,
    val name: String,
    val supersedes: List<SupersededApplication>,
    val vendor: Vendor?,
    val description: String,
    val orderValue: Int,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val launched: LocalDateTime?,
    val homeUrl: String,
    val activation: Activation?,
    val languages: List<SupportedLanguage>,
    val licenseAgreement: LicenseAgreement?,
    val productOverview: ProductOverview?,
    val intelliJProperties: IntelliJToolProperties?,
    val uninstall: UninstallOptions?,
    val deprecated: Boolean = false,
    val freeForNonCommercialUse: Boolean = false,
) {
    /** The tool's id under the name the tool model uses. */
    val toolId: ApplicationType
        get() = applicationType

    /**
     * Holds the builder that turns a feed Tool into an instance, so callers need no existing
     * instance.
     */
    companion object {
        /**
         * Passes the feed tool's values positionally in constructor order, handing over the same
         * list and object references rather than copies. Because name, description and homeUrl are
         * all Strings, reordering those constructor parameters would still compile but would put
         * the wrong values here.
         */
        fun of(feedTool: Tool): AvailableTool = AvailableTool(
            feedTool.applicationType,
            feedTool.name,
            feedTool.supersedes,
            feedTool.vendor,
            feedTool.description,
            feedTool.orderValue,
            feedTool.launched,
            feedTool.homeUrl,
            feedTool.activation,
            feedTool.languages,
            feedTool.licenseAgreement,
            feedTool.productOverview,
            feedTool.intelliJProperties,
            feedTool.uninstall,
            feedTool.deprecated,
            feedTool.freeForNonCommercialUse,
        )
    }

    object Factory
}
