@file:UseSerializers(serializerClasses = [DurationAsWholeMillisecondsSerializer::class])

package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.UseSerializers

/**
 * The zone lets this format an Instant; the output is local time to milliseconds with no offset,
 * so it depends on the machine's zone.
 */
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.'SSS").withZone(ZoneId.systemDefault())

/**
 * True only when both flags are set.
 */
val InternalSettings.isStationMode: Boolean
    get() = multiWindowMode && showAiChat

val InternalSettings.useStaging: Boolean
    get() = toolFeedSource == ToolFeedSource.STAGING

fun UISettings.withBackgroundEffects(backgroundEffects: BackgroundEffects): UISettings {
    return copy(
        backgroundEffects = backgroundEffects,
    )
}
