/*
 * Keeps a queue of articles on disk and uploads them through Api. Each article is a folder of
 * numbered jpg photos under the app's files directory. add moves shots into a folder and refreshes
 * waiting. flush, serialized by a mutex, uploads each photo, stores the returned folder path in
 * saved.txt and marks the photo sent, then posts that folder to the buffer and deletes the
 * article. start restores the local flag and calls flushLater now and on each network change, and
 * flushLater launches flush unless local mode is on.
 */
package fr.torratec.assistant

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object Outbox {
    private val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Number of article folders on disk, refreshed by count after each change and read by
     * flushLater.
     */
    val waiting = MutableStateFlow(0)
    val running = MutableStateFlow(false)
    // When on, queued articles are never flushed automatically.
    val local = MutableStateFlow(false)

    fun setLocal(context: Context, api: Api, value: Boolean) {
        local.value = value
        context.getSharedPreferences("outbox", Context.MODE_PRIVATE)
            .edit().putBoolean("local", value).apply()
        // Turning local mode off immediately tries to send what piled up meanwhile.
        if (!value) flushLater(api, context)
    }

    private fun root(context: Context): File =
        File(context.filesDir, "outbox").apply { mkdirs() }

    fun articles(context: Context): List<File> =
        root(context).listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: emptyList()

    fun photos(article: File): List<File> =
        article.listFiles()?.filter { it.extension == "jpg" }?.sortedBy { it.name } ?: emptyList()

    private fun count(context: Context) {
        waiting.value = articles(context).size
    }

    fun add(context: Context, shots: List<File>, label: String) {
        val article = File(root(context), label).apply { mkdirs() }
        shots.forEachIndexed { i, file ->
            val target = File(article, "%03d.jpg".format(i))
            // If the rename fails, the file is copied and the source deleted instead.
            if (!file.renameTo(target)) {
                file.copyTo(target, overwrite = true); file.delete()
            }
        }
        count(context)
    }

    fun remove(article: File, context: Context) {
        article.deleteRecursively()
        count(context)
    }

    // Posts every queued article to the buffer; photos already sent are kept so a retry resumes
    // where it stopped. Returns how many articles are still waiting.
    suspend fun flush(api: Api, context: Context): Int = lock.withLock {
        running.value = true
        try {
            for (article in articles(context)) {
                val label = article.name
                // Folder path left by an interrupted run, or empty when there was none.
                var folder = File(article, "saved.txt").let { if (it.exists()) it.readText() else "" }
                for (photo in photos(article)) {
                    folder = api.uploadPhoto(photo, label)
                    File(article, "saved.txt").writeText(folder)
                    photo.renameTo(File(article, "${photo.name}.sent"))
                }
                // The last path segment is dropped, e.g. "a/b/c" becomes "a/b"; without a slash
                // the whole string is kept.
                api.post("/api/buffer-kavis", JSONObject().put("folder", folder.substringBeforeLast('/')))
                article.deleteRecursively()
                count(context)
            }
        } catch (e: Exception) {
            // A failure ends this run; the remaining articles stay queued.
        } finally {
            running.value = false
            count(context)
        }
        return waiting.value
    }

    // Flushes now and again whenever the default network becomes available.
    fun start(api: Api, context: Context) {
        count(context)
        local.value = context.getSharedPreferences("outbox", Context.MODE_PRIVATE).getBoolean("local", false)
        flushLater(api, context)
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        // Any exception from registration is swallowed, leaving only the initial flush.
        runCatching {
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    flushLater(api, context)
                }
            })
        }
    }

    // Does nothing while local mode is on or when nothing is waiting.
    fun flushLater(api: Api, context: Context) {
        if (local.value) return
        // Overlapping launches wait on the mutex and run one after another.
        if (waiting.value > 0) scope.launch { flush(api, context) }
    }
}
