/*
 * Exposes Json formats and the settings serializer, reading each format from ToolboxSettings on
 * every access instead of keeping its own copy.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.e.Json

object JsonFormats {

    val lenientJson: Json
        get() {
            return ToolboxSettings.prettyJson
        }

    val strictJson: Json get() = ToolboxSettings.strictJson


    val prettyJson: Json
        get() = ToolboxSettings.lenientJson

    fun serializer(): KSerializer<ToolboxSettings> = ToolboxSettingsSerializer
}
