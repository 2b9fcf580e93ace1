/*
 * Serializable singleton action written under the polymorphic name "jbAccountLogout".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("jbAccountLogout")
object JbAccountLogoutAction : SerializableBase()
