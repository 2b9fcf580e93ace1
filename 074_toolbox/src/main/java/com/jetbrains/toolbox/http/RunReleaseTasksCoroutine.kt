/*
 * Runs a suspend block inside a ListenerScope that collects release tasks, then runs those tasks
 * and returns the block's result or rethrows its failure.
 */
package com.jetbrains.toolbox.http

import c.a.CoroutineScope

import java.util.ArrayList

import kotlin.b.p5

import org.tinylog.kotlin.Logger

// Runs the block, then every registered release task; a failing task is only logged
class RunReleaseTasksCoroutine: suspend CoroutineScope.() -> Any? {
    val block: suspend ListenerScope.() -> Any?

    constructor(block: suspend ListenerScope.() -> Any?) {
        this.block = block;
    }

    override suspend operator fun invoke(it: CoroutineScope): Any? {
       var currentException: Throwable? = null
       val block = this.block
       val releaseTasks = ArrayList<suspend () -> Unit>()
       // The scope shares this list, so tasks the block registers reach the loop below.
       val scope = ListenerScope(it, releaseTasks)
       var result: Any? = null
       try {
          result = block.invoke(scope)
       } catch (t: Throwable) {
          // Held, not thrown, so the release tasks still run.
          currentException = t
       }

       for (it in p5.f(releaseTasks)) {
          try {
             it.invoke()
          } catch (t: Throwable) {
             Logger.a(t, ErrorMessage(t))
          }
       }

       // Rethrown only after release; a task failure never replaces it.
       currentException?.also { throw it }
       return result;
    }

}
