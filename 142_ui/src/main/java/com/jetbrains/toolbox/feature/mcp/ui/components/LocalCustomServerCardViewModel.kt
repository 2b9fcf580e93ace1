/*
 * Holds the editable state of a card for a locally run custom server: a command, a list of
 * arguments and a list of environment variables. Each list sits in a private flow. It is mapped
 * into wrapper objects that receive this view model, and exposed as a StateFlow that starts lazily
 * in the given scope. Add and delete replace the whole list, which rebuilds every wrapper.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * ViewModel owning the dynamic list of arguments and environment variables.
 */
class LocalCustomServerCardViewModel(
    scope: CoroutineScope
) : CustomServerCardViewModel {

    val command = MutableStateFlow<String?>(null)

    /**
     * The list starts with one argument whose value is null, while arguments added later start as
     * an empty string.
     */
    private val _arguments = MutableStateFlow(listOf(InnerArgument(value = MutableStateFlow(null))))
    val arguments = _arguments
        .map { args -> args.map { LocalServerArgument(it, this) } }
        .stateIn(scope, SharingStarted.Lazily, emptyList())

    private val _env = MutableStateFlow(
        listOf(InnerEnvironmentVariable(key = MutableStateFlow(null), value = MutableStateFlow(null)))
    )
    val environmentVars = _env
        .map { vars -> vars.map { LocalServerEnvironmentVariable(it, this) } }
        .stateIn(scope, SharingStarted.Lazily, emptyList())
    override val isValid: StateFlow<Boolean> = MutableStateFlow(true)


    // region arguments
    internal fun addArg() {
        val newArg = InnerArgument(value = MutableStateFlow(""))
        _arguments.update { it + newArg }
    }

    internal fun delArg(arg: InnerArgument) {
        // Removes the first element equal to arg; if none matches, the list stays the same.
        _arguments.update { it - arg }
    }

    // endregion

    // region environment
    internal fun addEnvVar() {
        val newEnvVar = InnerEnvironmentVariable(key = MutableStateFlow(""), value = MutableStateFlow(""))
        _env.update { it + newEnvVar }
    }

    internal fun delEnvVar(envVar: InnerEnvironmentVariable) {
        _env.update { it - envVar }
    }

    // endregion
}
