package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * Base class for items of a menu.
 *
 * @property enabled the flag which marks item as enabled and able to interact with.
 * @property readOnly the flag which marks item as protected from changes.
 * @property unsafe the flag which marks a potentially unsafe option.
 * @property onClick a callback that is invoked when the user clicks on the label.
 */
open class MenuItem(
    override val enabled: Boolean = true,
    override val readOnly: Boolean = false,
    override val unsafe: Boolean = false,
    val onClick: (() -> Unit)? = null,
    override val tooltip: String? = null,
    override val accessibleContent: String?,
    override val testTag: String? = null,
    override val content: @Composable (Boolean) -> Unit
) : DropdownItem {

    /**
     * Creates an instance of [MenuItem] with optional settings.
     *
     * @param text the content of the item.
     * @param enabled the flag which marks item as enabled or not.
     * @param accessibleContent the content description, defaults to [text].
     * @param testTag the tag for UI tests.
     * @param onClick a callback that is invoked when the user clicks on the label.
     */
    constructor(
        text: String,
        enabled: Boolean = true,
        readOnly: Boolean = false,
        unsafe: Boolean = false,
        accessibleContent: String? = text,
        testTag: String? = null,
        onClick: (() -> Unit)? = null
    ) : this(
        enabled = enabled,
        readOnly = readOnly,
        unsafe = unsafe,
        onClick = onClick,
        accessibleContent = accessibleContent,
        testTag = testTag,
        content = { Text(text) }
    )
}
