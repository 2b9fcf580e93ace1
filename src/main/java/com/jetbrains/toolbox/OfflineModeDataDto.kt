/*
 * Serializable wrapper around a list of feed file strings.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class OfflineModeDataDto(val feedFiles: List<String>)
