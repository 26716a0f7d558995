/*
 * Resolves the recordings folder and lists, deletes and renames the files in it, always working
 * with plain path strings.
 */
package com.cytedex.fmod.utils

import android.content.Context
import android.widget.Toast
import com.cytedex.fmod.App
import java.io.File

object FileUtils {

    /**
     * The recordings folder, ending with a separator so a file name can be appended.
     */
    fun getCacheFileDirectory(): String {
        val app = App.getInstance()!!
        // Uses app-specific external storage when it is available, otherwise internal storage; the
        // folder is created on every call.
        val dir = File(app.getExternalFilesDir(null) ?: app.filesDir, "voice")
        dir.mkdirs()
        return dir.absolutePath + File.separator
    }

    fun getCacheFilePath(name: String): String {
        return getCacheFileDirectory() + name
    }

    /**
     * Names of the files in dir, oldest first.
     */
    fun getFilesAllByPath(dir: String): ArrayList<String> {
        val files = File(dir).listFiles()?.filter { it.isFile } ?: emptyList()
        // A missing folder gives an empty list; files with equal times fall back to name order,
        // and subfolders are skipped.
        return ArrayList(files.sortedWith(compareBy({ it.lastModified() }, { it.name })).map { it.name })
    }

    fun deleteFile(path: String): Boolean {
        return File(path).delete()
    }

    /**
     * Renames the file in its own folder; an existing file of that name is kept.
     */
    fun reNameFile(path: String, newName: String, context: Context): Boolean {
        val file = File(path)
        val target = File(file.parentFile, newName)
        if (target.exists()) {
            Toast.makeText(context, "文件名已存在", Toast.LENGTH_SHORT).show()
            return false
        }
        // renameTo reports a failure only as false, with no message.
        return file.renameTo(target)
    }
}
