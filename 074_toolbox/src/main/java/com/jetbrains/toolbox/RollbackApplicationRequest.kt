/*
 * Carries the application id and channel id for a rollback request.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("rollbackApplication")
class RollbackApplicationRequest(
    val applicationId: String,
    val channelId: String
) : ActionProvider()
