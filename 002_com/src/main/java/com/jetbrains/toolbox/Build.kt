/*
 * Loads build metadata once, on first access to Build, from the classpath resource
 * build.properties. From it the code derives the display name, the user agent and an optional SVG
 * icon. A missing or blank property throws, so initializing the object fails.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import java.util.Properties
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object Build {
    val isSNAPSHOT: Boolean
    val BuildNumber: BuildNumber
    val CommitHash: String
    val BuildDate: Instant
    val ApplicationFullNameVersion: String
    val UserAgent: String
    val Icon: ImageData?

    val BuildYear: Int
        get() = BuildDate.toLocalDateTime(TimeZone.currentSystemDefault()).year

    init {
        // With no such resource the stream is null, and props.load fails.
        javaClass.getResourceAsStream("/build.properties").use { res ->
            val props = Properties()
            props.load(res)
            // toBoolean gives true only for "true" in any case; any other value gives false.
            isSNAPSHOT = getProperty(props, "isSnapshot").toBoolean()
            BuildNumber = com.jetbrains.toolbox.BuildNumber(getProperty(props, "version"))
            CommitHash = getProperty(props, "commitHash")
            // commitDate must be an ISO 8601 instant, otherwise parse throws.
            BuildDate = Instant.parse(getProperty(props, "commitDate"))
        }
        ApplicationFullNameVersion = "JetBrains Toolbox $BuildNumber"
        UserAgent = "Toolbox/$BuildNumber (${System.getProperty("os.name")})"
        // The icon is null, not an error, when toolbox.svg is absent.
        Icon = javaClass.getResourceAsStream("/toolbox.svg")?.use {
            it.readAllBytes()
        }?.let {
            ImageData(it, ImageType.SVG)
        }
    }

    /**
     * Treats whitespace-only values the same as absent ones.
     */
    private fun getProperty(props: Properties, property: String): String {
        val value: String? = props.getProperty(property)
        if (value == null || value.isBlank()) {
            throw IllegalStateException("Property '$property' is not present in build.properties")
        }
        return value
    }
}
