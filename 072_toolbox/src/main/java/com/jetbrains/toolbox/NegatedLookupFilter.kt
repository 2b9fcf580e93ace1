/*
 * Accepts exactly the names that Lookup.INSTANCE.matches rejects.
 */
package com.jetbrains.toolbox

class NegatedLookupFilter : Filter() {
	override fun accepts(name: String) = !Lookup.INSTANCE.matches(name)
}
