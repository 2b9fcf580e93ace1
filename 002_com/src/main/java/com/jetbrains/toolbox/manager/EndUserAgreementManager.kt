package com.jetbrains.toolbox.manager

/**
 * euaText is read-only here; acceptance changes only through setAccepted and setLastAccepted.
 */
interface EndUserAgreementManager {
    val euaText: String
    fun setLastAccepted(lastAccepted: String)
    fun getAccepted(): Boolean
    fun setAccepted(value: Boolean)
}
