/*
 * Exposes ToolboxItem's three comparators and its serializer through instance methods. Each
 * comparator method forwards to the matching ToolboxItem factory, and serializer returns the
 * ItemStateSerializer object.
 */
package com.jetbrains.toolbox.model

import java.util.Comparator
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class Companion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun getPrimaryComparator(): Comparator<ToolboxItem> {
      return ToolboxItem.primaryComparator()
    }

    fun getSecondaryComparator(): Comparator<ToolboxItem> {
      return ToolboxItem.secondaryComparator()
    }

    fun getTertiaryComparator(): Comparator<ToolboxItem> {
      return ToolboxItem.tertiaryComparator()
    }

    fun serializer(): KSerializer<ToolboxItem> {
      return ItemStateSerializer
    }
}
