package com.jetbrains.toolbox

import b.a.CD
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// Resumes the continuation with the outcome of an HTTP call.
class CallbackAdapter(private val continuation: CD) : Callback {
    override fun onResponse(call: Call, response: Response) {
        continuation.a(Result.success(response))
    }

    override fun onFailure(call: Call, e: IOException) {
        if (continuation.g()) return
        continuation.a(Result.failure(e))
    }
}
