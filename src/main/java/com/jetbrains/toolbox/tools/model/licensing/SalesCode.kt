/*
 * Wraps a sales code string as a ProductId that kotlinx.serialization encodes as the bare string.
 */
package com.jetbrains.toolbox.tools.model.licensing

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class SalesCode(val value: String) : ProductId
