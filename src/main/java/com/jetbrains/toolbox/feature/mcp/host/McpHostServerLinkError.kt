package com.jetbrains.toolbox.feature.mcp.host

/**
 * Sealed, so a when over these cases can be exhaustive without an else branch.
 */
sealed interface McpHostServerLinkError {
    /**
     * Each case is a payload-free singleton whose toString is its bare name.
     */
    data object TemplateNotFound : McpHostServerLinkError
    data object WrongTemplateType : McpHostServerLinkError
    data object KeychainSecretNotFound : McpHostServerLinkError
    data object ConfigurationError : McpHostServerLinkError
}
