package com.jetbrains.toolbox.network.dynamicHeaders

/** One header, as the organization's header generator hands it out, sent with every request. */
data class DynamicCustomHeader(
    val name: String,
    val value: String,
)
