/*
 * Holds the auto-update flag and the highest item quality level accepted for updates.
 */
package com.jetbrains.toolbox

data class UpdateSettings(val autoUpdate: Boolean, val qualityLevel: Int)
{
}
