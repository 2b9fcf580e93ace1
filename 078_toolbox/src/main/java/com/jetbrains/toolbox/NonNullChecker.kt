/*
 * A shared function that accepts a string and ignores it.
 */
package com.jetbrains.toolbox

internal class NonNullChecker : (String) -> Unit {

	override fun invoke(message: String) {
		// Intentionally does nothing.
	}

	companion object {
		@JvmField
		val INSTANCE = NonNullChecker()
	}
}
