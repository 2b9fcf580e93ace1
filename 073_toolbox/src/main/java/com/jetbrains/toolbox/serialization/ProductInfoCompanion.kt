/*
 * Returns StateSerializer2 as the serializer for ProductInfo2 values.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer

object ProductInfoCompanion {
    public fun serializer(): KSerializer<ProductInfo2> = StateSerializer2
}
