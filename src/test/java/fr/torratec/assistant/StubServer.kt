package fr.torratec.assistant

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowToast

/** Starts stubs/server.py on a free loopback port; with signIn, the app is pointed at it with the phone key. */
class StubServer(private val signIn: Boolean = true) : ExternalResource() {
    lateinit var url: String
    private lateinit var process: Process

    override fun before() {
        process = ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start()
        url = "http://" + process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
        if (signIn) Api(ApplicationProvider.getApplicationContext()).apply { baseUrl = url; key = "cle-telephone" }
        // FileProvider keeps the first test's data folders in a static cache; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    override fun after() {
        process.destroy()
    }

    /** A direct call to the stub (state checks, forced failures). */
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("X-Key", "cle-telephone")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().readText().ifBlank { "{}" })
    }

    /** The next `times` calls of method+path answer status with this error. */
    fun fail(method: String, path: String, error: String, status: Int = 500, times: Int = 1) {
        call("POST", "/api/_fail", JSONObject().put("path", path).put("method", method).put("status", status).put("error", error).put("times", times))
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the text, scrolling the first scrollable list down to it. */
fun ComposeTestRule.scrollToText(text: String, timeout: Long = 10_000) = waitUntil(timeout) {
    runCatching { onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text)) }.isSuccess
}

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/** Opens an entry of the "Autre" menu. */
fun ComposeTestRule.openMenu(entry: String) {
    onNodeWithText("Autre").performClick()
    scrollToText(entry)
    onNodeWithText(entry).performClick()
}

/** Waits for the latest toast to read text; idling shows a toast posted to the main thread. */
fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(10_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() == text }
