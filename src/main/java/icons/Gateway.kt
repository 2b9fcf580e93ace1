package icons

/**
 * Receiver object for the Gateway icon set.
 */
object Gateway
