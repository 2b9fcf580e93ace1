/*
 * Declares a contract around one boolean flag that implementers store.
 */
package com.jetbrains.toolbox

interface EndUserAgreementManager {
    /**
     * Being a var, implementers must support both reading and assignment.
     */
    var accepted: Boolean
}
