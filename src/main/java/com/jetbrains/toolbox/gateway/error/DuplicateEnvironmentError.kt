package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.i18n.trl

/** An environment with the same id is already in the provider's list. */
class DuplicateEnvironmentError : EnvironmentError() {
    override val message = "Environment already exists"
    override val localized = trl(message)
}
