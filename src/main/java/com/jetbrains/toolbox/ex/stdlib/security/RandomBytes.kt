package com.jetbrains.toolbox.ex.stdlib.security

import java.security.SecureRandom

private val secureRandom by lazy { SecureRandom() }

/**
 * [size] bytes from a cryptographically strong random generator (it may block while the system
 * gathers entropy, so call it off the main thread).
 */
fun randomBytes(size: Int = 32): ByteArray = ByteArray(size).also { secureRandom.nextBytes(it) }
