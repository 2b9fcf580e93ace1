package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Where to download the localization plugin of an IntelliJ-based build for one language.
 */
@Serializable
data class LocalizationPluginInfo(val url: String)
