/*
 * Describes one tool release and, through the update field, a chain of newer releases. Both
 * formatting methods recurse along that chain and join the steps with an arrow. The conversion
 * methods copy only this release's own fields.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.datetime.LocalDateTime

data class Release(
    val version: String,
    private val build: BuildNumber,
    private val releaseDate: LocalDateTime?,
    val update: Release?
) {

    /**
     * For example, 1.0 updating to 2.0 with appendBuild set gives "1.0 (b1) → 2.0 (b2)", where b1
     * and b2 are the builds' string forms.
     */
    fun getFormattedVersion(appendBuild: Boolean): String {
        val buildFormatted = if (appendBuild) " ($build)" else ""
        val me = "$version$buildFormatted"
        return update?.let { "$me → ${it.getFormattedVersion(appendBuild)}" } ?: me
    }

    fun getFormattedBuild(dateFormatter: (LocalDateTime) -> String): String {
        // A null release date adds nothing, so that step shows only its build.
        val releaseDateFormatted = releaseDate?.let { " (${dateFormatter(it)})" } ?: ""
        val me = "$build$releaseDateFormatted"
        return update?.let { "$me → ${it.getFormattedBuild(dateFormatter)}" } ?: me
    }

    fun toVersionViewState(): InstalledToolViewState.ToolVersionViewState {
        return InstalledToolViewState.ToolVersionViewState(
            version,
            build,
            releaseDate
        )
    }

    fun toUpdateVersionViewState(
        whatsNewInVersion: InstalledToolViewState.WhatsNewInToolViewState?
    ): InstalledToolViewState.ToolUpdateVersionViewState {
        return InstalledToolViewState.ToolUpdateVersionViewState(
            version,
            build,
            releaseDate,
            whatsNewInVersion
        )
    }

    companion object
}
