/*
 * Serializable action asking to uninstall one application version, told apart from other actions
 * by its serial name.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("uninstall" +
    "App" +
    "lic" +
    "ation")
class UninstallApplicationRequest(
    val applicationId: String,
    val version: String
) : AbstractAction()
