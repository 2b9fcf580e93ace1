/*
 * Immutable data holder pairing an optional QualityFilter with a list of ProductVersion items.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA

@FA
data class Release(private val info: QualityFilter?,
                   private val items: List<ProductVersion>)
