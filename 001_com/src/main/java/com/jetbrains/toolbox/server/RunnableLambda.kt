/*
 * Adapts a Runnable to a Kotlin function type by running it on invoke.
 */
package com.jetbrains.toolbox.server

internal class RunnableLambda(private val task: Runnable) : () -> Unit {
   override fun invoke() {
      this.task.run()
   }
}
