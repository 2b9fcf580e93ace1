/*
 * Carries a single install location string as a request.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("saveInstallLocation")
class SaveInstallLocationRequest(
    val installLocation: String
) : ActionProvider()
