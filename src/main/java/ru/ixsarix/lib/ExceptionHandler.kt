package ru.ixsarix.lib

/**
 * Uncaught exception handler: writes the throwable through [Logger.log], which also leaves the
 * crash log that the next start archives, then hands it on to the handler that was the default
 * before.
 */
class ExceptionHandler(private val logger: Logger) : Thread.UncaughtExceptionHandler {

    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            logger.log(throwable)
        } finally {
            previous?.uncaughtException(thread, throwable)
        }
    }
}
