package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * The active enterprise account as the test access reports it.
 */
@Serializable
data class EnterpriseAccount(val fullName: String, val email: String?, val tbeServer: String)
