/*
 * Resolves a download's file name to its place in the app's private files folder, for both
 * DownloadService and the install step.
 */
package com.master.lui.oneblock.service

import android.content.Context
import java.io.File

object FileUtil {

    /**
     * Where a download is kept: the app's files folder, which the FileProvider shares.
     */
    fun getFile(context: Context, fileName: String): File {
        return File(context.filesDir, fileName)
    }
}
