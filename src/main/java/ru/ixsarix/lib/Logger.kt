/*
 * Logger writes timestamped messages to a log file under baseDir/log, mirrors each leveled call to
 * Android Log, and keeps the latest 100 lines in memory. Throwables are also appended to a
 * separate crash file, prefixed with the caller's class, method and line. zip() packs the log and
 * crash files into one shared archive file, which rotate() renames into numbered archives .0 to .9
 * and saveCrashFile() copies into baseDir/crash and then deletes. Only the in-memory tail is
 * guarded by a lock; file writes from different threads are not synchronized.
 */
package ru.ixsarix.lib

import android.os.Build
import android.text.format.DateFormat
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class Logger(val baseDir: File, val fileName:String) {

    /**
     * The log directory is created on construction; crashDir is created only later, by
     * saveCrashFile.
     */
    val logDir = File(baseDir, "log").also { if(!it.exists()) it.mkdirs() }
    val logFile = File(logDir, "$fileName.log")
    val crashDir = File(baseDir, "crash")
    /**
     * The crash file lives in logDir rather than crashDir, so zip() can bundle it with the main
     * log.
     */
    val crashFile = File(logDir, "$fileName.crash.log")
    private val zipFile = File(logDir, "$fileName.zip")

    private val _tail = mutableListOf<String>()
    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads keep
     * appending.
     */
    val tail:List<String> get() = synchronized(_tail) { _tail.toList() }


    private fun getTimeStamp(): String {
        val date = Date()
        date.time = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return format.format(date)
    }

    fun sysinfo(tag: String = "", versionName:String = ""){
        val b = StringBuilder("System information:")
            .append("\n  Device: ${Build.DEVICE}")
            .append("\n  Model: ${Build.MODEL}")
            .append("\n  OS: ${Build.VERSION.RELEASE}")
            .append("\n  API: ${Build.VERSION.SDK_INT}")
        if(versionName.isNotEmpty())
            b.append("\n  APP: $versionName")
        // With a tag the text goes through i() and therefore also to Android Log; without one it
        // reaches only the file and the tail.
        if(tag.isNotEmpty()) i(tag, b.toString()) else log(b.toString())
    }

    fun i(tag:String, msg:String){
        Log.i(tag, msg)
        log("$tag/i: $msg")
    }

    fun v(tag: String, msg: String){
        Log.v(tag, msg)
        log("$tag/v: $msg")
    }

    fun d(tag: String, msg: String){
        Log.d(tag, msg)
        log("$tag/d: $msg")
    }

    fun d(tag: String, msg: String, tr:Throwable){
        Log.d(tag, msg, tr)
        log("$tag/d: $msg\n${Log.getStackTraceString(tr)}")
    }

    fun w(tag: String, msg: String){
        Log.w(tag, msg)
        log("$tag/w: $msg")
    }

    fun e(tag: String, msg: String){
        Log.e(tag, msg)
        log("$tag/e: $msg")
    }

    fun e(tag: String, msg: String, tr: Throwable){
        Log.e(tag, msg, tr)
        log("$tag/e: $msg\n${Log.getStackTraceString(tr)}")
    }

    fun log(message:String) {
        val msg = "${getTimeStamp()} $message"
        // Each entry is written with a leading newline, so the file opens with an empty line.
        FileWriter(logFile, true).use { it.write("\n$msg") }
        synchronized(_tail) {
            // Keeps at most 100 lines: when 100 are held, the oldest is removed before the new one
            // is added.
            while (_tail.size >= 100) _tail.removeAt(0)
            _tail.add(msg)
        }
    }

    fun log(throwable: Throwable){
        val stack = StringBuilder().apply {
            append("X: ${throwable::class.java.name} [${throwable.message}]")
            for (s in throwable.stackTrace) append("\n  $s")
            append("\n.")
        }
        // The location prefix looks like "[MainActivity:onCreate:42]: ", or "[]: " when no caller
        // frame is found.
        val text = getLocation() + stack
        log(text)
        FileWriter(crashFile, true).use { it.write("\n  ${getTimeStamp()} $text") }

        Log.e("", text)
    }

    fun clean(needRotate:Boolean = true, log:StringBuilder? = null) {
        // Rotation runs first so the current contents are archived before the files are deleted.
        if(needRotate) rotate(log)
        log?.append("\nclean ...")
        for (f in listOf(logFile, crashFile, zipFile))
            if(f.exists()) {
                val res = f.delete()
                log?.append("\n  del ${f.name} : $res")
            }
    }

    private fun rotate(log:StringBuilder? = null){
        log?.append("\nlog rotate ...")
        try {
            val s = "$fileName.%d.zip"
            // Counting down frees each target name before it is used: .9 is deleted, then .8
            // becomes .9, and so on until .0 becomes .1, leaving .0 free for the new archive.
            for(i in 9 downTo 0){
                val f = File(logDir, String.format(s, i))
                if (f.exists())
                    if(i == 9) {
                        val res = f.delete()
                        log?.append("\n  del ${f.name} : $res")
                    }
                    else File(logDir, String.format(s, i + 1)).also {
                        val res = f.renameTo(it)
                        log?.append("\n  ren ${f.name} -> ${it.name} : $res")
                    }
            }
            if(zipFile.exists()) {
                val res = zipFile.delete()
                log?.append("\n  del ${zipFile.name} : $res")
            }
            log?.append("\n  zip -> ${zipFile.name} : ")
            // zip() overwrites zipFile, which is then renamed to .0.zip, so zipFile no longer
            // exists after a successful rotation.
            val tmp = zip()
            log?.append(tmp.length())
            val rfile = File(logDir, String.format(s, 0))
            log?.append("\n  ren ${zipFile.name} -> ${rfile.name} : ")
            val e = tmp.renameTo(rfile)
            log?.append(e)
        }catch (e:Exception){
            log?.append("\n  X: $e")
        }
    }

    fun saveCrashFile(log:StringBuilder? = null):Boolean {
        log?.append("\nsave crash file $crashFile ...")
        if(!crashFile.exists()) {
            log?.append("\n  not exists")
            return false
        }
        try {
            val z = zip()
            if (!crashDir.exists()) {
                val res = crashDir.mkdirs()
                log?.append("\n  mkdir($crashDir).$res")
                if (!res) return false
            }
            // The archive gets a "yyyyMMddHHmmss_" prefix from its modification time; two saves
            // within the same second reuse one name, and REPLACE_EXISTING then overwrites the
            // earlier copy.
            val format = DateFormat.format("yyyyMMddHHmmss_", Date(z.lastModified())).toString()
            val from = z.toPath()
            val to = File(crashDir, format + z.name).toPath()
            log?.append(String.format("\n  copy.[%s -> %s].", from, to))
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING)
            log?.append("ok\n")
            log?.append(String.format("\n  del.%s.", from))
            // After the copy, the archive and the crash file are deleted; the main log file is
            // kept.
            Files.delete(from)
            log?.append("ok")
            log?.append(String.format("\n  del.%s.", crashFile))
            Files.delete(crashFile.toPath())
            log?.append("ok")
        }catch (e:Exception){
            log?.append("\n  X: $e")
            return false
        }
        return true
    }

    fun zip():File {
        val fileList = arrayOf(logFile.toString(), crashFile.toString())
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            val buffer = ByteArray(4096)
            for (fs in fileList) {
                // Missing files are skipped, so the archive may hold one entry or none.
                if (!File(fs).exists()) continue
                BufferedInputStream(FileInputStream(fs), buffer.size).use { bis ->
                    val x = fs.substring(fs.lastIndexOf("/") + 1)
                    zos.putNextEntry(ZipEntry(x))
                    var bb: Int
                    while (bis.read(buffer, 0, buffer.size).also { bb = it } != -1)
                        zos.write(buffer, 0, bb)
                }
            }
        }
        return zipFile
    }

    private fun getLocation(stopClassName:String = ""):String {
        // By default, frames whose class name starts with this class's full name count as logger
        // frames.
        val sstn = if(stopClassName.isBlank()) "ru.ixsarix.lib.Logger" else stopClassName
        var logger = false
        // Frames before the first logger frame are skipped; the result is the first frame after it
        // that is not a logger frame. A frame whose class cannot be loaded is ignored.
        for (ste in Thread.currentThread().stackTrace) {
            try {
                if (logger) {
                    if(!ste.className.startsWith(sstn)) return "[${getClassName(Class.forName(ste.className))}:${ste.methodName}:${ste.lineNumber}]: "
                } else if (ste.className.startsWith(sstn)) logger = true
            }catch (e:ClassNotFoundException){
                // do nothing
            }
        }
        return "[]: "
    }

    private fun getClassName(clz: Class<*>?):String{
        // A null class yields an empty name.
        return if (clz != null)
            clz.simpleName ?: getClassName(clz.enclosingClass)
        else
            ""
    }

}
