/*
 * Serializable BaseRequest, under serial name installApplication, giving an application name and
 * its target install path.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("installApplication")
class InstallApplication(val applicationName: String, val installPath: String): BaseRequest()
