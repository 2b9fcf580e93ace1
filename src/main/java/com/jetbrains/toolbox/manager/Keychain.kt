package com.jetbrains.toolbox.manager

/**
 * The manager-side name of the app's keychain (secrets kept by the operating system).
 */
typealias Keychain = com.jetbrains.toolbox.Keychain
