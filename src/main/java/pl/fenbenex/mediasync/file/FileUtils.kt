/*
 * Finds a named file by searching app-specific folders on mounted storage volumes, then the
 * internal files directory. getDirectories builds the ordered list of folders to search, and
 * getFile checks them in that order and returns the first match.
 */
package pl.fenbenex.mediasync.file

import android.content.Context
import java.io.File
import java.io.IOException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object FileUtils {

    private val log: Logger = LoggerFactory.getLogger(FileUtils::class.java)

    /**
     * True if the directory already exists or mkdirs created it.
     */
    private fun checkDirectory(file: File) = file.exists() || file.mkdirs()

    private fun getDirectories(context: Context) = mutableListOf<File>().also { list ->
        val dirList = arrayOf(File("/mnt/"), File("/storage/"))
        for (d in dirList) {
            val dirs = d.listFiles()
            if (dirs != null) {
                for (dir in dirs) {
                    if (dir.name.contains("sd")) {
                        val mediaDir =
                            File(dir.path, "/Android/data/${context.packageName}/files")
                        if (checkDirectory(mediaDir)) {
                            list.add(mediaDir)
                        }
                    }
                }

            }
        }

        // Drop directories that resolve to the same canonical path
        try {
            val uniqueDirs = ArrayList<File>(list.size)
            val canonicalPaths = HashSet<String>(list.size)

            list.forEach { dir ->
                val path = dir.canonicalPath
                if (!canonicalPaths.contains(path)) {
                    canonicalPaths.add(path)
                    uniqueDirs.add(dir)
                }
            }
            // sortWith is stable, so this reversal decides the order of volumes with equal total
            // space.
            uniqueDirs.reverse()

            list.clear()
            list.addAll(uniqueDirs)

        } catch (e: IOException) {
            // If canonicalPath fails, the list keeps its original entries, duplicates included.
            log.error("getDirectories: ${e.message ?: "no message"}")
        }

        // Largest storage first, internal files directory last
        list.sortWith(Comparator { lhs, rhs -> (rhs.totalSpace - lhs.totalSpace).compareTo(0) })
        val filesDir = context.filesDir
        if (checkDirectory(filesDir)) {
            list.add(filesDir)
        }
    }

    fun getFile(context: Context, fileName: String): File? {
        getDirectories(context).forEach { directory ->
            val file = File(directory.path, fileName)
            if (file.exists()) {
                // The first match wins, so a file on a larger volume shadows one with the same
                // name elsewhere.
                return file
            }
        }
        return null
    }
}
