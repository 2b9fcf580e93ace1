/*
 * Wraps a single Long value as a build number.
 */
package com.jetbrains.toolbox

data class BuildNumber(
    val value: Long,
)
