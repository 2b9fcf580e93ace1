package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.actions.context.ActionContext

/**
 * Synchronous scope for `dynamic { … }`, evaluated each time the action is presented. Configure
 * presentation properties and install a [callback] (or set [hidden]).
 */
class PresenterScope @PublishedApi internal constructor(
    defaultPresentation: ActionPresentation,
    context: ActionContext,
) : PresentationScope(context) {
    /** Internal: snapshot consumed by [ActionBuilder]. */
    @PublishedApi
    internal var presentation: ActionPresentation = defaultPresentation
        /**
         * Changed only through the setters below; each replaces the whole snapshot with a copy, so
         * values set earlier in the same run are kept.
         */
        private set

    /** Tell the host the action is enabled. Default is `true`. */
    var enabled: Boolean = true

    /** Hide the action entirely. */
    var hidden: Boolean = false

    /** Active perform callback, or null. Set by [callback]. */
    @PublishedApi
    internal var callback: (PerformScope.() -> Unit)? = null
        private set

    fun setName(value: LocalizableString) {
        presentation = presentation.copy(name = value)
    }

    fun setToggle(value: ActionToggle) {
        presentation = presentation.copy(toggle = value)
    }

    /** Marks this presentation as unsafe (see [ActionPresentation.unsafe]). */
    fun setUnsafe(value: Boolean) {
        presentation = presentation.copy(unsafe = value)
    }

    /**
     * Calling again replaces the earlier callback; only the last one is used.
     */
    fun callback(block: PerformScope.() -> Unit) {
        callback = block
    }
}
