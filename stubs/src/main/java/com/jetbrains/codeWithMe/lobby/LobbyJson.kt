// Stand-in for the Code With Me lobby client model: the lower-case name of its JSON format.
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.json.Json

/** The same format as [LobbyModelClientJsonFormat]. */
val lobbyModelClientJsonFormat: Json
  get() = LobbyModelClientJsonFormat
