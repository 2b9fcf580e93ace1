/*
 * Fieldless singleton RequestBase request, serialized under the serial name "updateSelf".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("updateSelf")
internal object UpdateSelf : RequestBase()
