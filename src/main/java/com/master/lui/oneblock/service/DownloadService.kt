/*
 * Runs one download per start command on its own thread. onStartCommand picks the Download from
 * the intent's Mod, download streams the HTTP body into a temporary file and renames it into
 * place, and sendProgress broadcasts each step to the app's receivers. Each thread stops the
 * service for its own startId when it ends, whether the download succeeded or failed with an
 * IOException.
 */
package com.master.lui.oneblock.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.model.Mod
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Downloads the "position"-th download of the "mod" extra into FileUtil.getFile, off the main
 * thread, broadcasting "message_progress" as it goes and 100 once the file is complete.
 */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mod = intent?.getSerializableExtra("mod") as Mod
        val download = mod.downloads!![intent.getIntExtra("position", 0)]
        thread {
            try {
                download(download)
            } catch (e: IOException) {
                Log.e("tr", "download ${download.url} failed", e)
            }
            stopSelf(startId)
        }
        // The system does not restart the service with this intent if the process is killed, so an
        // unfinished download is simply dropped.
        return START_NOT_STICKY
    }

    private fun download(download: Download) {
        val request = Request.Builder().url(download.url).build()
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body!!
            // contentLength is -1 when the server sends no length; then nothing is broadcast until
            // the final 100.
            val length = body.contentLength()
            val file = FileUtil.getFile(this, download.fileName)
            // Written beside the file first, so an interrupted download never counts as done.
            val part = File(file.path + ".part")
            var read = 0L
            body.byteStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var n = input.read(buffer)
                    while (n >= 0) {
                        output.write(buffer, 0, n)
                        read += n
                        // Scaled to 99 so streaming never reports completion. With a length of
                        // 1000 and 500 bytes read, 500 * 99 / 1000 gives 49; the last chunk gives
                        // 99.
                        if (length > 0) sendProgress(download, (read * 99 / length).toInt())
                        n = input.read(buffer)
                    }
                }
            }
            // The file exists under its real name and 100 is sent only after a successful rename.
            // A failed rename throws, and no 100 follows.
            if (!part.renameTo(file)) throw IOException("cannot write $file")
            sendProgress(download, 100)
        }
    }

    private fun sendProgress(download: Download, progress: Int) {
        // The receivers are registered not exported, so the broadcast names this app's package.
        sendBroadcast(
            Intent("message_progress").setPackage(packageName)
                .putExtra("item", ProgressDownload(download.fileName, progress))
        )
    }
}
