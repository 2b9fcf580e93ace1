/*
 * Holds update settings as an immutable value; every field has a default, so an empty constructor
 * call works.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs

/**
 * Equality and copy cover all six fields, including the deprecated flag.
 */
@Gs
data class AppSettings2(
    @Deprecated("use type")
    val enabled: Boolean = false,
    val mode: AutoUpdateMode = AutoUpdateMode.DISABLED,
    @Gr("config_url")
    val configUrl: String = "",
    val hostName: String = "",
    val timeout: Int = 0,
    val options: NamedValue = NamedValue()
)
