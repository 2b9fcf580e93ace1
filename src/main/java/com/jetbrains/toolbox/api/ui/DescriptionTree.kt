/*
 * Closed set of content nodes: localizable text, plain code, bullet lists, and three kinds of
 * action.
 */
package com.jetbrains.toolbox.api.ui

import com.jetbrains.toolbox.api.localization.LocalizableString

sealed class DescriptionTree {
    /**
     * Normal text
     */
    class Text(val text: LocalizableString) : DescriptionTree()

    /**
     * Holds a plain String, so unlike Text it is not localizable.
     */
    class Code(val text: String) : DescriptionTree()

    class Bulletpoints(val bulletpoints: List<LocalizableString>) : DescriptionTree()

    class Action(val text: LocalizableString, val action: ActionHandler) : DescriptionTree() {
        interface ActionHandler {
            /**
             * Execute the action associated with this action handler
             */
            fun execute(): Boolean
        }
    }

    class BuiltinAction(val action: BuiltinActions) : DescriptionTree()

    /**
     * Runs a suspend lambda instead of a handler returning Boolean.
     */
    class AsyncAction(val text: LocalizableString, val action: suspend () -> Unit) : DescriptionTree()
}
