/*
 * Immutable holder pairing service descriptors with patch entries and a private parameter map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.PatchInfo

data class ServiceBundle(val services: List<AppDescriptor>, val modules: List<PatchInfo>, private val settings: ParamMap)
