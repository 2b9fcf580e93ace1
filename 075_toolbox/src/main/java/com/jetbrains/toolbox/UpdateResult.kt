/*
 * Result of checkForUpdate: the auto-update flag, the newer release or null, and the details
 * object.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

data class UpdateResult(val autoUpdate: Boolean, val release: ItemId?,
                        val details: fR)
{
}
