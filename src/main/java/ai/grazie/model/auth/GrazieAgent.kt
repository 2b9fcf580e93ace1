package ai.grazie.model.auth

import kotlinx.serialization.Serializable

/**
 * The application that talks to the AI service, by name and version.
 */
@Serializable
data class GrazieAgent(val name: String, val version: String)
