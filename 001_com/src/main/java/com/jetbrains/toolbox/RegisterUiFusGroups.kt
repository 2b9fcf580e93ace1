/*
 * Carries two string lists as a serializable message named "registerUiFusGroups".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("registerUiFusGroups") public class RegisterUiFusGroups(
	public val groupIds: List<String>,
	public val groupNames: List<String>): SerializableBase()
