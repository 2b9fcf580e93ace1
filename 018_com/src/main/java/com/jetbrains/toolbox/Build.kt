/*
 * Holds fixed build metadata in a singleton and derives display strings from it, while
 * versionNumber shortens the build number for display.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Suppress("MemberVisibilityCanBePrivate", "KotlinConstantConditions")
object Build {
    val isEAP: Boolean = false

    val isSNAPSHOT: Boolean = false

    val buildNumber: BuildNumber = BuildNumber(value = "2.6.2.41321")

    val commitHash: String = "56d2ff8cc375374032179e0b5d5cf96010ee7ee5"

    private val commitDate: Instant = Instant.parse("2025-05-02T15:16:15Z")

    val buildDate: Instant = Instant.fromEpochSeconds(1746443311L)

    /**
     * Recomputed on each read in the system default time zone, so near a year boundary the result
     * depends on the machine's zone.
     */
    val buildYear: Int get() = buildDate.toLocalDateTime(timeZone = TimeZone.currentSystemDefault()).year

    /**
     * The replace maps a ".SNAPSHOT" part to ".999999", so BuildNumber comparison treats a
     * snapshot as numeric and newer than release components.
     */
    val pluginApiVersion: BuildNumber = BuildNumber(value = "1.1.41321".replace(".SNAPSHOT", ".999999"))

    val IsTimeBombEnabled: Boolean = false

    val allowSpoofingJBAConfig: Boolean = false

    val allowChangingFeedSource: Boolean = false

    val buildIdentifier: String = "0a72c91a-6309-4c7d-80f1-1e38f68d537d"

    val applicationFullNameVersion: String = "JetBrains Toolbox ${buildNumber.value}"

    val userAgent: String = "Toolbox/${buildNumber.value} (${System.getProperty("os.name")})"

    /**
     * Read once when the object initializes; null if the resource is absent.
     */
    val icon: ImageData? = this::class.java.getResourceAsStream("/toolbox.svg")?.use {
        it.readAllBytes()
    }?.let {
        ImageData(data = it, type = ImageType.SVG)
    }

    /**
     * The only mutable member.
     */
    var isAgent: Boolean = false
}

val Build.versionNumber: String
    get() {
        val buildNumberString = buildNumber.value
        val splitBuildNumberString = buildNumberString.split(".")

        // If a build number looks like a.b.c we'll keep only a.b unless the third component is not 0, in which
        // case we'll show a.b.c.
        if (splitBuildNumberString.size <= 2) return buildNumberString

        return if (splitBuildNumberString[2] == "0")
            splitBuildNumberString.subList(0, 2).joinToString(separator = ".")
        else
            splitBuildNumberString.subList(0, 3).joinToString(separator = ".")
    }
