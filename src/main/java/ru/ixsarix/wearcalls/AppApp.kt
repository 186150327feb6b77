/*
 * Sets up process-wide state at startup. It publishes itself and a file Logger through the
 * companion, installs an uncaught-exception handler that uses that logger, and loads settings
 * synchronously. It then handles any crash file and rotates the log at most once per calendar day.
 * Other classes reach settings and the logger through AppApp.instance and AppApp.logger, so
 * onCreate must run before they use them. It also shares the zipped log through a FileProvider URI
 * and a chooser.
 */
package ru.ixsarix.wearcalls

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.datastore.preferences.preferencesDataStore
import java.sql.Timestamp
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import ru.ixsarix.lib.ExceptionHandler
import ru.ixsarix.lib.Logger
import ru.ixsarix.lib.Platform
import ru.ixsarix.lib.toStringFmt
import ru.ixsarix.wearcalls.settings.SettingsRepository

/**
 * aTag is given by a subclass and becomes the global log tag prefix in onCreate.
 */
@Suppress("NAME_SHADOWING")
open class AppApp(val aTag: String, val isWatch: Boolean): Application() {
    companion object {
        var appTag: String = "WearCalls"
        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: AppApp
            private set
        /**
         * Null until onCreate; AppLogger uses safe calls, so messages logged before then are
         * dropped.
         */
        var logger: Logger? = null
            private set
    }

    /**
     * With SupervisorJob, one failed child coroutine does not cancel the others in this scope,
     * which is handed to the settings repository.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // DataStore
    private val Context.dataStore by preferencesDataStore(name = "settings")

    /**
     * Lazy, so the DataStore delegate is first used inside onCreate, when the Application context
     * exists.
     */
    val settings by lazy { SettingsRepository(dataStore, appScope) }

    private lateinit var appLogger: AppLogger

    override fun onCreate() {
        super.onCreate()
        instance = this
        logger = Logger(dataDir, "wearcalls")
        // Installed right after the logger is created, so exceptions thrown during the rest of
        // startup go to that logger.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler(logger!!))

        appTag = aTag
        appLogger = AppLogger("App")
        appLogger.i("=== create")
        appLogger.i("ver:1.02.009-W")
        appLogger.i("api:${Build.VERSION.SDK_INT}")

        // Blocks the main thread until settings are loaded, because logRotate below reads
        // settings.current.
        runBlocking {
            settings.ensure()
            appLogger.i("settings loaded")
        }

        Platform.logTag = "$appTag.Platform"
        Platform.logger = logger

        // Crash-file handling and rotation both append notes to msg, which is logged as one
        // trimmed entry only when something was added.
        val msg = StringBuilder()
        if (logger!!.crashFile.exists()) logger!!.saveCrashFile(msg)
        logRotate(msg)
        if (msg.isNotEmpty()) {
            appLogger.i(msg.toString().trim())
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        appLogger.i("=== terminate")
    }

    fun logRotate(msg: StringBuilder) {
        val logFile = logger?.logFile
        if (logFile==null)
            return
        if (logFile.exists()) {
            // Taken before cleaning, so the stored rotate time is the moment of the check.
            val checkTime = System.currentTimeMillis()
            val lastLogRotate = settings.current.lastLogRotate
            val t1 = Timestamp(lastLogRotate).toInstant().atZone(TimeZone.getDefault().toZoneId())
            val t2 = ZonedDateTime.now()
            // Only the day-of-year is compared. A rotate at 23:59 followed by a check at 00:01 the
            // next day triggers a clean, while two checks on the same day do not.
            if (t1.dayOfYear !=t2.dayOfYear) {
                msg.append("\nlast rotate date at ${toStringFmt(t1, "dd.MM.yyyy HH:mm:ss")} -> clean")
                logger?.clean(true, msg)
                // update last clean date/time
                settings.updateLastLogRotate(checkTime)
            }
        }
    }

    fun shareLogFile(context: Context) {
        appLogger.i("share log file")

        val zipFile = logger?.zip()
        if (zipFile!=null && zipFile.exists()) {
            appLogger.i("${zipFile.path}: ${zipFile.length()} bytes")

            // The authority must match a declared FileProvider named package name plus
            // ".fileprovider", otherwise getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", zipFile)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM,  uri)
                putExtra(Intent.EXTRA_SUBJECT, "WearCalls log")
                putExtra(Intent.EXTRA_TEXT,    "See attached zip file.")
                // Lets the app picked in the chooser read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                context.startActivity(Intent.createChooser(intent, "Send log via:"))
            } catch (e: Exception) {
                appLogger.e("x: ${e.message}")
            }
        } else {
            appLogger.w("x: no log file")
            Toast.makeText(this, "No zip file :(", Toast.LENGTH_LONG).show()
        }
    }
}
