package com.jetbrains.toolbox

// Helper class that polls the API
internal class SelfApiPollJob(
    private val api: Api,
) {
    suspend fun run() {
        api.poll()
    }
}
