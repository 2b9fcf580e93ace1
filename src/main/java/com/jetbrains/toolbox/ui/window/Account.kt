/*
 * A sealed set of sign-in states, so a when over Account must handle JetBrains, Enterprise and
 * Anonymous.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * User authentication states.
 */
sealed interface Account {
    data class JetBrains(val name: String, val email: String) : Account
    /**
     * Unlike JetBrains, an Enterprise account may lack an email.
     */
    data class Enterprise(val name: String, val email: String?) : Account
    data object Anonymous : Account {
        /**
         * Gives the localized label for the signed-out state.
         */
        fun getText(): LocalizableString = trl("Log in")
    }
}
