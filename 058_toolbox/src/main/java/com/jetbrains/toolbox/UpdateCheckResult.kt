/*
 * Carries one update check's outcome: the auto-update flag, the chosen build or null, and the
 * built object.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

data class UpdateCheckResult(
    private val build: Boolean,
    val download: ProductEntry?,
    val autoUpdate: fR,
)
