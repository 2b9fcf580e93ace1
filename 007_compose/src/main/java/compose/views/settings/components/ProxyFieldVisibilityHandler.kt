package compose.views.settings.components

import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Callback invoked when the proxy settings fields become visible or hidden.
 */
internal class ProxyFieldVisibilityHandler(
    private val collapsibleScope: CollapsibleColumnScope,
) : (Boolean) -> Unit {
    override fun invoke(isVisible: Boolean) {
        collapsibleScope.ensureVisible(isVisible)
    }
}
