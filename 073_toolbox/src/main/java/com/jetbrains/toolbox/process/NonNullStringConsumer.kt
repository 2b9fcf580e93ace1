/*
 * Function object that takes one String and returns Unit; invoke passes the string to validate,
 * and companion instance is the shared copy.
 */
package com.jetbrains.toolbox.process

import kotlin.jvm.internal.Lambda

private class NonNullStringConsumer : Lambda<Unit>(1), Function1<String, Unit> {
	override fun invoke(str: String) {
		validate(str)
	}

	fun validate(s: String) {
	}

	companion object {
		val instance = NonNullStringConsumer()
	}
}
