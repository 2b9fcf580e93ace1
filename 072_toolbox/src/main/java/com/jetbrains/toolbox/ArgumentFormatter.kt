/*
 * Formats one argument string by delegating to ProcessInstance.formatArgument with
 * ProcessInstance.argumentList.
 */
package com.jetbrains.toolbox

private object ArgumentFormatter : (String) -> String {
    override fun invoke(value: String): String {
        return ProcessInstance.formatArgument(ProcessInstance.argumentList, value)
    }
}
