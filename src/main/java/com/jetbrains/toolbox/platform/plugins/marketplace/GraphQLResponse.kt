/*
 * Serializable GraphQL response that keeps only its data field, as an untyped JsonObject.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GraphQLResponse(val data: JsonObject)
