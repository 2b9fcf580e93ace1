/*
 * Signals an event with no payload by publishing Unit to every listener of the store.
 */
package com.jetbrains.toolbox

fun CacheStore<Unit>.publishUnit() {
  publish(Unit)
}
