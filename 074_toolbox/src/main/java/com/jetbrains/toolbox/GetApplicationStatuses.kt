/*
 * A singleton query without fields, encoded solely by its serial name.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("getApplicationStatuses")
object GetApplicationStatuses : BaseSetting()
