package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.actions.context.ActionContext

/**
 * Scope passed to [Action.present] for configuring action presentation.
 *
 * This scope extends [PresentationScope] with the ability to modify the action's presentation.
 * Properties like [name] and [toggle] can be set, and [callback] can be provided to define
 * what happens when the action is triggered.
 *
 * @property enabled Whether the action is enabled and can be executed.
 * @property hidden Whether the action should be hidden from UI and not available for triggering.
 * @property presentation The return type representing the final action presentation. Do not assign.
 */
class PresenterScope(defaultPresentation: ActionPresentation, context: ActionContext) :
    PresentationScope(context = context) {
    /**
     * Starts as the given default. The setters below replace it with a copy, so the default object
     * itself never changes.
     */
    internal var presentation: ActionPresentation = defaultPresentation
        private set

    /**
     * Separate from presentation.enabled. Assigning enabled or hidden leaves presentation
     * unchanged.
     */
    var enabled: Boolean = true
    var hidden: Boolean = false

    // Block set via callback(), run when the action is performed.
    private var callbackBlock: (PerformScope.() -> Unit)? = null

    /**
     * Null until callback() is called. Each call replaces the previous block, so only the last
     * block is kept.
     */
    internal val callback: (PerformScope.() -> Unit)?
        get() = callbackBlock

    /**
     * Sets the localizable name/label for the action.
     *
     * @param value The [LocalizableString] to display for this action.
     */
    var name: LocalizableString
        get() = presentation.name
        set(value) {
            presentation = presentation.copy(name = value)
        }

    /**
     * Sets the toggle state for the action.
     *
     * For actions that can be checked/unchecked, this determines their visual representation
     * (e.g., checkbox checked state).
     *
     * @param value The new toggle state.
     */
    var toggle: ActionToggle
        get() = presentation.toggle
        set(value) {
            presentation = presentation.copy(toggle = value)
        }

    /** Marks this presentation as unsafe. */
    var unsafe: Boolean
        get() = presentation.unsafe
        set(value) {
            presentation = presentation.copy(unsafe = value)
        }

    /**
     * Sets the callback block to be executed when the action is performed.
     *
     * The block receives a [PerformScope] with access to the current [ActionContext].
     *
     * @param block The function to execute when the action is triggered.
     */
    fun callback(block: PerformScope.() -> Unit) {
        // Stores the block only. Nothing runs here.
        callbackBlock = block
    }
}
