/*
 * Holds fixed build metadata and flags in one singleton object, and builds derived values such as
 * the display name, user agent and icon from them. All values are set once when the object
 * initializes, except buildYear, which is computed on each read, and isAgent, which can be
 * changed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object Build {
    /**
     * This is a getter, so it reads BuildDate only when called, and the later declaration of
     * BuildDate does no harm. The year follows the system time zone, so near New Year it can
     * differ between machines.
     */
    val buildYear: Int
        get() = BuildDate.toLocalDateTime(TimeZone.currentSystemDefault()).year

    // build configuration
    val isEAP = false
    val isSNAPSHOT = false
    val BuildNumber = BuildNumber("3.0.1.59888")
    val CommitHash = "74e14d8fb52391f79eb23a7627cdb47427ac4a69"
    val BuildDate = Instant.fromEpochSeconds(1761071692)
    /**
     * A version ending in ".SNAPSHOT" gets the numeric component ".999999" instead; a version
     * without that suffix, like this one, passes through unchanged.
     */
    val PluginApiVersion = BuildNumber(version = "1.6.59888".replace(".SNAPSHOT", ".999999"))

    // dev flags
    val IsTimeBombEnabled = false
    val AllowSpoofingJBAConfig = false
    val AllowChangingFeedSource = false
    val AllowUnsignedPlugins = false

    // other build-related information
    val BuildIdentifier = "46a82c78-1bf2-4c85-a767-bd8c475b6da4"
    val ApplicationFullNameVersion = "JetBrains Toolbox ${BuildNumber.toString()}"
    /**
     * The os.name property is read once at initialization; if it is null, the template inserts the
     * text "null".
     */
    val UserAgent = "Toolbox/${BuildNumber.toString()} (${System.getProperty("os.name")})"
    /**
     * Icon is null if the resource is missing; use closes the stream after reading.
     */
    val Icon = javaClass.getResourceAsStream("/toolbox.svg")?.use { it.readAllBytes() }?.let {
        ImageData(it, ImageType.SVG)
    }
    /**
     * This is the only mutable member, so it is state shared by every reader of Build.
     */
    var isAgent = false
}
