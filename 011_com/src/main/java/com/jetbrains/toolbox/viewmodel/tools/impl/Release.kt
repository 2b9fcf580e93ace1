/*
 * Formats a release for display, following the optional update chain so each string shows this
 * release, then an arrow and the next release's text, recursively.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.BuildNumber
import kotlinx.datetime.LocalDateTime

data class Release(
    private val version: String,
    private val build: BuildNumber,
    private val releaseDate: LocalDateTime?,
    private val update: Release?
) {
    fun getFormattedVersion(appendBuild: Boolean): String {
        val versionWithBuild = "$version${if (appendBuild) " ($build)" else ""}"
        // With appendBuild false, version "2.1" with an update of version "2.2" yields "2.1 →
        // 2.2".
        return if (update != null) "$versionWithBuild → ${update.getFormattedVersion(appendBuild)}" else versionWithBuild
    }

    fun getFormattedBuild(dateFormatter: (LocalDateTime)->String): String {
        // The date suffix is left out when releaseDate is null.
        val buildWithDate = "$build${if (releaseDate != null) " (${dateFormatter(releaseDate)})" else ""}"
        return if (update != null) "$buildWithDate → ${update.getFormattedBuild(dateFormatter)}" else buildWithDate
    }

    companion object
}
