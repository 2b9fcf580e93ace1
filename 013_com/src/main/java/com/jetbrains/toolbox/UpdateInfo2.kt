/*
 * Value record holding an update's version string, size and ItemSource channel.
 */
package com.jetbrains.toolbox

data class UpdateInfo2(val version: String, val size: Long, val channel: ItemSource)
