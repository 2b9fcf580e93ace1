/*
 * Callback that, when run, logs its stored key through the dispatcher's connector.
 */
package com.jetbrains.toolbox

internal class ActionInvoker(private val dispatcher: CommandDispatcher, private val key: String) : () -> Unit {
	override fun invoke() {
		CommandDispatcher.getConnector(dispatcher).log(key)
	}
}
