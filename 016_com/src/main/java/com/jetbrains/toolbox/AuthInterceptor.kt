/*
 * Rebuilds the request from kg.d() with a value derived from the stored token when any entry of
 * kg.b() matches strings[2], ignoring case; otherwise it logs the current host and port and
 * returns null.
 */
package com.jetbrains.toolbox

import c.I_
import c.JF
import c.Jr
import c.Ka
import c.Kg
import c.Kn

class AuthInterceptor(private val config: AppContext) : I_ {

    override fun a(kn: Kn?, kg: Kg): Ka? {
        val shouldAddHeader = kg.b().any { it.a().equals(strings[2], true) }

        if (shouldAddHeader) {
            return addHeader(kg.d())
        } else {
            val host = config.currentState.host
            val port = config.currentState.port
            config.pathLabelsStore.log("$host:$port")
        }
        return null
    }

    private fun addHeader(request: Ka): Ka {
        val token = config.currentState.token

        // With no token there is nothing to add, so the request passes through unchanged.
        if (token.isEmpty()) return request

        val values = JF.a(token, config.profileKey)

        return request.b().a(strings[3], values).b()
    }

    companion object {
private val strings = arrayOf(
"JHGHWM[IQK",
"PD_X{KIOO",
"rWtB",
":c[_{eH||/KyEV:",
"\\]M[[XW",
)
    }


}
