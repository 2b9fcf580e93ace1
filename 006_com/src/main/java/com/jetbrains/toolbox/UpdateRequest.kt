/*
 * Carries an application's name and version as a BaseRequest, tagged with the string
 * "updateApplication".
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq

@Gq
@Gp("updateApplication")
class UpdateRequest(
	val applicationName: String,
        val applicationVersion: String
): BaseRequest()
