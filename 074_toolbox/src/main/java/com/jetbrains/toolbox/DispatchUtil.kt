/*
 * Extension that dispatches Unit to every handler of a Unit-typed ScopeHelper.
 */
package com.jetbrains.toolbox

suspend fun ScopeHelper<Unit>.dispatchUnit() {
    dispatch(Unit)
}
