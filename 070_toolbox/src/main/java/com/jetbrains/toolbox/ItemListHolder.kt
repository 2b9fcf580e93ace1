/*
 * Wraps one list of Header values, which ItemListSerializer writes and reads as its only element.
 */
package com.jetbrains.toolbox

import c.b.Gs
import com.jetbrains.toolbox.model.Header

@Gs
public data class ItemListHolder(
  public val items: List<Header>,
)
