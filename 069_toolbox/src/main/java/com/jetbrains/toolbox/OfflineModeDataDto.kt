/*
 * Serializable carrier for the list of feed file names used in offline mode.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable data class OfflineModeDataDto(val feedFiles: List<String>)
