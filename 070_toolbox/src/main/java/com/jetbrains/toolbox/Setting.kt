/*
 * Holds one key-value setting with an enabled flag, compared by all three fields.
 */
package com.jetbrains.toolbox

data class Setting(val key: String, val value: String, val enabled: Boolean)
