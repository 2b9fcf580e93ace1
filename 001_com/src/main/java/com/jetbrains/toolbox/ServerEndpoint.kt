package com.jetbrains.toolbox

import c.b.Gq

/**
 * Address of a server endpoint.
 *
 * @property host server host.
 * @property secure whether the connection is secure.
 */
@Gq
data class ServerEndpoint (
 val host: String, 
 val secure: Boolean){
    
}
