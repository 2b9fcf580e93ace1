/*
 * Exposes one shared DevenvFeedBuilder, created when the companion initializes, as a static field.
 */
package com.jetbrains.toolbox

class Holder2 {

	companion object {
		@JvmField
		val companion = DevenvFeedBuilder()
	}
}
