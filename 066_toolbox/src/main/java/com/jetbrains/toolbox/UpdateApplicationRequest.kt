/*
 * Serializable action asking to update one application to the given version.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

/**
 * The split string literals, empty ones included, join into a single constant serial name.
 */
@Serializable
@SerialName("update" +
    "" +
    "Appl" +
    "" +
    "ication")
class UpdateApplicationRequest(
    val applicationId: String,
    val version: String
) : AbstractAction()
