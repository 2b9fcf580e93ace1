/*
 * Adapts Win32Integration.quoteArgument into a plain function from an argument string to its
 * quoted text.
 */
package com.jetbrains.toolbox

internal object Win32IntegrationArgumentQuoter : (String) -> CharSequence {

    override fun invoke(argument: String): CharSequence {
        return Win32Integration.quoteArgument(argument)
    }

}
