/*
 * Defines the saveStorage request; storage, key and value all default to null, so decoding accepts
 * any of them being absent.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("saveStorage")
class SaveStorageRequest(
        val storage: JsonObject? = null,
        val key: String? = null,
        val value: JsonElement? = null
) : SerializableBase()
