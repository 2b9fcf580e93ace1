/*
 * Hands out DownloadSettingsSerializer. Only this module can construct the provider.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer

class DownloadSettingsSerializerProvider internal constructor() {
    fun serializer(): KSerializer<DownloadSettings> = DownloadSettingsSerializer
}
