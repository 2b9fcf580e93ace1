/*
 * Signals that the user declined consent, ending the upload with no message.
 */
package com.jetbrains.toolbox.tools.troubleshooting

class UploadFileServiceGdprForbiddenException : RuntimeException()
