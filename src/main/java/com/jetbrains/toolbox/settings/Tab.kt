package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/**
 * Stored as its entry name through TabSerializer, so unknown names fall back to a default.
 */
@Serializable(with = TabSerializer::class)
enum class Tab {Tools, Projects, Services}

/** The main page tab shown when none was chosen (or a stored one is unknown). */
val DEFAULT_MAIN_PAGE_TAB: Tab = Tab.Tools
