/*
 * Defines a field-less singleton message whose serial name is "purgeOldVersions".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("purgeOldVersions") public object PurgeOldVersions: SerializableBase()
