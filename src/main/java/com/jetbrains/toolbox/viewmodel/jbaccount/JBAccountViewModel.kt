/*
 * Exposes the account view state as a StateFlow, which always holds a current value.
 */
package com.jetbrains.toolbox.viewmodel.jbaccount

import kotlinx.coroutines.flow.StateFlow

interface JBAccountViewModel {
    val state : StateFlow<JBAccountViewState>
}
