/*
 * Exposes the agreement text and a readable, writable acceptance flag.
 */
package com.jetbrains.toolbox.manager

interface EndUserAgreementManager {
    val euaText: String
    var accepted: Boolean
}
