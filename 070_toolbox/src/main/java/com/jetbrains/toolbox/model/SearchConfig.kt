/*
 * Pairs a StringLists2 with a PatchEntry list. The synthetic constructor substitutes a default for
 * any field whose seen1 bit is clear, and writeSelf skips a field equal to its default unless
 * output.a for its index returns true.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Hl
import c.b.d.Il
import kotlin.jvm.JvmStatic

@Gs
data class SearchConfig (
	@Gr(value = "stop_words")
	val options: StringLists2 = StringLists2(),
	val terms: List<PatchEntry> = emptyList()
) {
	// Used by the serializer; fields whose bit is missing from seen1 take their defaults.
	@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.ERROR)
	constructor(
		seen1: Int,
		options: StringLists2?,
		terms: List<PatchEntry>?,
		serializationConstructorMarker: Il?
	) : this(
		if ((seen1 and 1) != 0) options!! else StringLists2(),
		if ((seen1 and 2) != 0) terms!! else emptyList()
	)

	companion object {
		@JvmStatic
		fun writeSelf(self: SearchConfig, output: Hd, serialDesc: GD) {
			// Compared by equals with a fresh StringLists2(), so skipping depends on that class's
			// equality.
			if (self.options != StringLists2() || output.a(serialDesc, 0)) {
				output.a(serialDesc, 0, StringLists2Serializer, self.options)
			}
			// Every empty list equals emptyList(), so an empty terms is written only when
			// output.a(serialDesc, 1) is true.
			if (self.terms != emptyList<PatchEntry>() || output.a(serialDesc, 1)) {
				output.a(serialDesc, 1, Hl(PatchEntrySerializer), self.terms)
			}
		}
	}
}
