/*
 * Dispatches Unit once on the given signal, for signals that carry no value.
 */
package com.jetbrains.toolbox

fun apply(payload: Signal<Unit>)
{
    payload.dispatch(Unit)
}
