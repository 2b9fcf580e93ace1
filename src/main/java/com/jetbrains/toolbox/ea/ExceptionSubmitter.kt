package com.jetbrains.toolbox.ea

import com.jetbrains.app.observability.diogen.ExceptionData

/**
 * A null result means no incident number was obtained.
 */
interface ExceptionSubmitter {
    /**
     * @return incident number if submission was successful
     */
    suspend fun submit(exception: ExceptionData): Long?
}
