/*
 * Wraps an ApplicationType as a ProductId, serialized as that underlying value alone.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ToolId(val value: ApplicationType) : ProductId
