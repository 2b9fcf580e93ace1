package com.jetbrains.toolbox.feed

/**
 * Verifies the signature of a signed feed against the trusted root. The feed keeps using the
 * verifier the app already has.
 */
typealias SignatureManager = com.jetbrains.toolbox.SignatureManager
