/*
 * Accepts exactly the names that UpdateController.matches rejects.
 */
package com.jetbrains.toolbox

class NegatedPatternFilter : Filter() {
	override fun accepts(name: String) = !UpdateController.matches(name)
}
