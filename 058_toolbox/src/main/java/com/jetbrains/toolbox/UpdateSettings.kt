/*
 * User update preferences, where qualityLevel is the highest quality level UpdateChecker accepts.
 */
package com.jetbrains.toolbox

data class UpdateSettings(
        val isAutoUpdate: Boolean,
        val qualityLevel: Int,
    )
