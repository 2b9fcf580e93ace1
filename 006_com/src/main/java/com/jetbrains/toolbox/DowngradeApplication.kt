/*
 * Serializable BaseRequest, under serial name downgradeApplication, naming an application and its
 * path.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("downgradeApplication")
class DowngradeApplication(val name: String, val path: String): BaseRequest()
