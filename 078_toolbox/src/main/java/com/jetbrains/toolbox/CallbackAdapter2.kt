/*
 * Turns a TaskRunner into a function that submits each given callback.
 */
package com.jetbrains.toolbox

// Bound reference to TaskRunner.submit.
internal class CallbackAdapter2(private val receiver: TaskRunner) : (() -> Unit) -> Unit {

	override fun invoke(p1: () -> Unit) {
		delegate(p1)
	}

	fun delegate(cb: () -> Unit) = receiver.submit(cb)
}
