/*
 * Serializes as the projects:removeDefaultOpenItem request, carrying only the target project id.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("projects:removeDefaultOpenItem")
class ProjectIdRequest(val projectId: String) : RequestBase()
