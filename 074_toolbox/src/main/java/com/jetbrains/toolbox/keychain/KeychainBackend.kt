package com.jetbrains.toolbox.keychain

interface KeychainBackend {
	/**
	 * A way to communicate if this particular backend scheme is supported on the machine.
	 */
	fun isAvailable(): Boolean

	/**
	 * Store a [password] in the machine wide store under the given [account] and into the [service] namespace.
	 *
	 * @param [service] the namespace where the secret is stored
	 * @param [account] the unique entry key
	 * @param [password] the secret value to be stored
	 */
	fun storePassword(service: String, account: String, password: String)

	/**
	 * Fetch a password from the machine wide store under the given [account] and into the [service] namespace.
	 *
	 * @param [service] the namespace where the secret is stored
	 * @param [account] the unique entry key
	 * @return the secret value identified by the [account] and the [service] or null if there's no associated value
	 */
	fun lookupPassword(service: String, account: String): String?
}
