package com.jetbrains.toolbox

import async.result.ResultSink
import http.Request
import http.Response
import http.ResponseCallback
import java.io.IOException

class ResponseHandler
/**
 * Creates a new ResponseHandler instance.
 *
 * @param resultSink the result sink
 */
internal constructor(
    private val resultSink: ResultSink<Response>
) : ResponseCallback {


    /**
     * On response.
     *
     * @param request the request
     * @param response the response
     */
    override fun onResponse(
        request: Request,
        response: Response
    ) {
        resultSink.accept(Result.success(response))
    }


    /**
     * On failure.
     *
     * @param request the request
     * @param e the error
     */
    override fun onFailure(
        request: Request,
        e: IOException
    ) {
        if (resultSink.isCancelled()) return
        resultSink.accept(Result.failure(e))
    }
}
