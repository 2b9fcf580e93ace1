/*
 * Declares the updateSelf action as a stateless serializable singleton with nothing beyond what
 * BaseSetting provides.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("updateSelf")
public object UpdateSelfAction : BaseSetting()
