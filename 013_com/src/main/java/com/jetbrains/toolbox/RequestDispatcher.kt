/*
 * Defers handing the stored InstalledTool to the batch processor's callback until invoked.
 */
package com.jetbrains.toolbox

private class RequestDispatcher(private val outer: ItemBatchProcessor, private val request: InstalledTool) : Function0<Unit> {
	override fun invoke() {
		outer.callback.process(request)
	}
}
