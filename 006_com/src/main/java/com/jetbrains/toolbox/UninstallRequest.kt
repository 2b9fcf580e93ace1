/*
 * Carries an application's name and version as a BaseRequest, tagged with the string
 * "uninstallApplication".
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq

@Gq
@Gp("uninstallApplication")
class UninstallRequest(
	val applicationName: String,
        val applicationVersion: String
): BaseRequest()
