/*
 * Groups tool metadata records with a fromTbe flag; each Tool is an immutable description of one
 * application and its latest stable build.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.datetime.LocalDate

data class AvailableToolsList(
    val tools: List<Tool>,
    val fromTbe: Boolean
) {
    companion object {
        /**
         * Shared default with no tools and fromTbe false.
         */
        val empty = AvailableToolsList(emptyList(), false)
    }

    /**
     * With a private constructor, Tool instances can only be built inside Tool, for example by its
     * nested Factory.
     */
    data class Tool private constructor (
        val id: ApplicationType,
        val name: String,
        val icon: ImageData?,
        val vendor: String?,
        val description: String,
        val htmlDescription: String?,
        val freeForNonCommercialUse: Boolean,
        val launched: LocalDate?,
        val languages: List<SupportedLanguage>,
        val latestStableBuild: BuildNumber,
        val latestStableVersionName: String,
        val freshnessPeriod: FreshnessPeriod?,
    ) {
        object Factory
    }

    object Factory
}
