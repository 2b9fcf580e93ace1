package com.jetbrains.toolbox

suspend fun cancelSubLifetime(subLifetime: ActionProgress) {
  subLifetime.cancel()
}
