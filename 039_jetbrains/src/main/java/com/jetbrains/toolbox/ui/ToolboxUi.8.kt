/*
 * Keeps a private coroutine scope whose coroutines run on the main dispatcher.
 */
package com.jetbrains.toolbox.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class ToolboxUi(
) {
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
}
