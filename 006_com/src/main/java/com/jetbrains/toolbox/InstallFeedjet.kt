/*
 * Serializable BaseRequest, under serial name installFeedjet, carrying its configuration as an
 * untyped JSON object.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("installFeedjet")
class InstallFeedjet(val feedjetConfig: JsonObject): BaseRequest()
