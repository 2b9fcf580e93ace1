/*
 * Adapts a self-update to a plain no-argument callback by launching mainUpdateClickAction in
 * GlobalScope.
 */
package views

import com.jetbrains.toolbox.UpdateManager

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class MainUpdateOnClick(private val updateManager: UpdateManager) : () -> Unit {
    @OptIn(DelicateCoroutinesApi::class)
    override fun invoke() {
        // The click handler returns at once. The coroutine is not tied to any UI lifecycle, so it
        // keeps running even if the view goes away.
        GlobalScope.launch { mainUpdateClickAction(updateManager) }
    }
}
