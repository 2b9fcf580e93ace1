/*
 * Wraps a Long address that prints as bracketed hex, so 4096 shows as [1000].
 */
package com.jetbrains.toolbox.interop

internal data class VirtualAddress(private val value: Long) {
  override fun toString(): String = "[${value.toString(16)}]"

  /**
   * Plain subtraction: 0x1200 inside a section at 0x1000 gives offset 0x200.
   */
  fun offsetIn(sectionRVA: VirtualAddress): Long = value - sectionRVA.value
}
