/*
 * Serializable tool extension, written under the polymorphic name "enterprise", that carries an
 * optional ToolNotification.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("enterprise")
data class EnterpriseToolExtension(val notification: ToolNotification?): ToolExtension
