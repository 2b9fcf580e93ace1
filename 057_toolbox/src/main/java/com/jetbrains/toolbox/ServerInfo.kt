/*
 * Message subclass with server identity strings; none has a default, so decoding needs every
 * field.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ServerInfo(
    val name: String,
    val version: String,
    val vendor: String,
    val platform: String,
    val arch: String,
    val channel: String
) : Message()
