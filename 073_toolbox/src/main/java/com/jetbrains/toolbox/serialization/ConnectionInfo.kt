package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

/**
 *  Connection configuration
 */
@Serializable
class ConnectionInfo(
        private val host: String,
        private val user: String,
        private val password: String,
        private val path: String
)
