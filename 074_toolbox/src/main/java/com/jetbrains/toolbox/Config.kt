/*
 * A stateless singleton BaseSetting, encoded only by its serial name config.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("config")
object Config : BaseSetting()
