/*
 * Holds one tool release's version string, build number, optional release date and optional newer
 * release, and turns it into the two view states the installed-tool screen shows.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.datetime.LocalDateTime

/**
 * Core model containing version data.
 */
data class Release(
    val version: String,
    private val build: BuildNumber,
    private val releaseDate: LocalDateTime?,
    val update: Release?
) {

    /**
     * Copies version, build and release date only; the update field is not carried over.
     */
    fun toVersionViewState(): InstalledToolViewState.ToolVersionViewState {
        return InstalledToolViewState.ToolVersionViewState(
            version,
            build,
            releaseDate
        )
    }

    /**
     * Same three fields plus the caller-supplied what's-new data, which may be null.
     */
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
}
