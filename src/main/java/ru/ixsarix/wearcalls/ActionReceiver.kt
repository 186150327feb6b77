/*
 * Handles one broadcast action that returns the app's log as zip bytes in the ordered-broadcast
 * result, and only when the web-commands setting is on. A missing logger or any exception comes
 * back as RESULT_CANCELED with a "msg" extra. Success comes back as RESULT_OK with a "zip" extra
 * holding the bytes.
 */
package ru.ixsarix.wearcalls

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import java.io.File

class ActionReceiver: BroadcastReceiver() {
    private val logger = AppLogger("ActionReceiver")

    override fun onReceive(context: Context, intent: Intent) {
        val uid = Binder.getCallingUid()
        val caller = context.packageManager.getNameForUid(uid)
        logger.i("*** action: ${intent.action} from $caller")
        // When the setting is off it returns without calling setResult, so the sender gets
        // whatever result it supplied itself.
        if (!AppApp.instance.settings.current.isWebCommandsEnabled) {
            logger.w("x: web commands not enabled")
            return
        }
        Thread.sleep(100)
        logger.i("*** wait 100 ms")
        try {
            when(intent.action) {
                AppConst.WEAR_TRACKER_GET_LOG_ACTION -> {
                    val extras = intent.extras
                    // The index arrives as a string extra "n". A missing bundle, a missing key or
                    // non-numeric text all give null; for example "3" gives 3 and "x" gives null.
                    val n = if (extras!=null) extras.getString("n")?.toIntOrNull() else null
                    logger.i("get log $n")
                    val log = logger.logger
                    if (log==null) {
                        val extras = Bundle().apply {
                            putString("msg", "no logger available")
                        }
                        setResult(RESULT_CANCELED, "error", extras)
                        return
                    }
                    // an index 0..9 selects an archived log, otherwise the current log is zipped
                    val zipFile = if (n!=null && n in 0..9) File(log.logDir, "${log.fileName}.$n.zip") else log.zip()
                    // Reading an archive that does not exist throws, and the catch below turns
                    // that into a canceled result carrying the exception message.
                    val bytes = zipFile.readBytes()
                    logger.i("  -> ${zipFile.name} ${bytes.size} bytes")
                    val resultExtras = Bundle().apply {
                        putByteArray("zip", bytes)
                    }
                    setResult(RESULT_OK, "ok", resultExtras)
                }
                else -> {
                    logger.w("  x: unknown action [${intent.action}]")
                }
            }
        } catch (e: Exception) {
            logger.e("x: ${e.message}")
            val extras = Bundle().apply {
                putString("msg", e.message)
            }
            setResult(RESULT_CANCELED, "error", extras)
        }
    }
}
