/*
 * Runs the given suspending action once with a String receiver; callable only within this file.
 */
package com.jetbrains.toolbox.http

private suspend fun String.VersionAction(action: suspend () -> Unit) {
  action()
}
