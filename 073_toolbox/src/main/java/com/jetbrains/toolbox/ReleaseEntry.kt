/*
 * Pairs a key and a label with the ReleaseInfo they describe.
 */
package com.jetbrains.toolbox

data class ReleaseEntry(
    val key: String,
    val label: String,
    val info: ReleaseInfo
)
