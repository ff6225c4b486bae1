/*
 * Wraps HTTP access to one configurable server, keeping the base URL, key, session token and
 * e-mail in private shared preferences. JSON requests go through call, which builds the connection
 * with open, writes any body and passes the connection to answer. answer turns 401/403 and other
 * non-2xx codes into ApiError and clears the session on auth failures outside login. The binary
 * methods reuse open but read or write the streams themselves. Every method maps non-ApiError
 * exceptions to an ApiError with a network message, and top-level helpers then normalise JSON
 * values.
 */
package fr.torratec.assistant

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.text.Html
import org.json.JSONArray

/** Client de l'API du serveur : authentification par clé (X-Key) ou par session
 *  obtenue avec e-mail et mot de passe. */
class Api(context: Context) {

    private val prefs = context.getSharedPreferences("server", Context.MODE_PRIVATE)

    var baseUrl: String
        get() {
            // The non-null default keeps getString from returning null, so the !! cannot fail
            // here.
            val saved = prefs.getString("url", "https://server.example:8443")!!
            // Les anciennes URLs Tailscale (.ts.net) sont remplacées par le serveur par défaut.
            return if (saved.contains(".ts.net"))
                "https://server.example:8443"
            else saved
        }
        set(value) { prefs.edit().putString("url", value.trim()).apply() }
    /**
     * An empty string means no key, and setters trim, so a value of only spaces is stored as
     * empty.
     */
    var key: String
        get() = prefs.getString("key", "")!!
        set(value) { prefs.edit().putString("key", value.trim()).apply() }
    var session: String
        get() = prefs.getString("session", "")!!
        set(value) { prefs.edit().putString("session", value.trim()).apply() }
    var email: String
        get() = prefs.getString("email", "")!!
        set(value) { prefs.edit().putString("email", value.trim()).apply() }

    /**
     * Only checks that a credential is stored locally; the server may still reject it.
     */
    val signedIn: Boolean get() = session.isNotBlank() || key.isNotBlank()

    /**
     * On success open sends the stored token as a Bearer header on later calls. If the reply has
     * no token, ApiError is thrown and neither session nor email changes.
     */
    suspend fun login(address: String, password: String) {
        val body = JSONObject().put("email", address.trim()).put("password", password)
        val result = JSONObject(call("/api/auth/login", "POST", body))
        val token = result.optString("token")
        if (token.isBlank()) throw ApiError("Connexion refusée")
        session = token
        // The e-mail is lowercased only here, after the server accepted the trimmed address.
        email = address.trim().lowercase()
    }

    /**
     * Clearing all three credentials makes signedIn false; baseUrl is kept.
     */
    fun logout() {
        session = ""
        email = ""
        key = ""
    }

    companion object {
        /**
         * Form encoding turns spaces into "+", which is why uploadPhoto rewrites them.
         */
        fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
    }

    private fun open(url: String, method: String, contentType: String? = null): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        // Credentials go only to URLs under baseUrl, so bytes can fetch outside URLs without
        // leaking them. The session wins over the key when both are set.
        if (url.startsWith(baseUrl)) {
            if (session.isNotBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $session")
            } else if (key.isNotBlank()) {
                conn.setRequestProperty("X-Key", key)
            }
        }
        if (contentType != null) {
            // Output is enabled only when a content type is given, so any caller that writes a
            // body must pass one.
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
        }
        return conn
    }

    /** Lit la réponse ; 401/403 → ApiError et la session est effacée (sauf à la connexion). */
    private fun answer(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // errorStream can be null for some failures, which leaves body empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        when (code) {
            401, 403 -> {
                // After clearing the session, signedIn can stay true if a key is stored, and the
                // next open falls back to X-Key.
                if (session.isNotBlank() && !conn.url.path.contains("/auth/login")) {
                    session = ""
                }
                throw ApiError(
                    if (code == 401 && conn.url.path.contains("/auth/login"))
                        "E-mail ou mot de passe incorrect"
                    else
                        "Session expirée : reconnecte-toi"
                )
            }
            !in 200..299 -> {
                // For example, a body {"error":"x"} gives "x", a non-JSON body gives its first 160
                // characters, and an empty 500 body gives "Le serveur répond 500".
                val serverMessage = runCatching { JSONObject(body).optString("error") }.getOrNull()
                throw ApiError(serverMessage?.ifBlank { null } ?: body.take(160).ifBlank { "Le serveur répond $code" })
            }
        }
        return body
    }

    /**
     * Runs on the IO dispatcher. ApiError is rethrown unchanged, so only other failures, such as
     * IO errors or a malformed URL, get the unreachable message.
     */
    private suspend fun call(path: String, method: String, json: JSONObject?): String =
        withContext(Dispatchers.IO) {
            try {
                val conn = open(baseUrl + path, method, if (json != null) "application/json" else null)
                if (json != null) conn.outputStream.use { it.write(json.toString().toByteArray()) }
                answer(conn)
            } catch (e: ApiError) {
                throw e
            } catch (e: Exception) {
                throw ApiError("Serveur injoignable : vérifie la connexion internet")
            }
        }

    suspend fun get(path: String) = JSONObject(call(path, "GET", null))
    /**
     * post, put and delete turn an empty reply, such as a 204, into an empty object.
     */
    suspend fun post(path: String, json: JSONObject = JSONObject()) = JSONObject(call(path, "POST", json).ifBlank { "{}" })
    suspend fun put(path: String, json: JSONObject) = JSONObject(call(path, "PUT", json).ifBlank { "{}" })
    suspend fun delete(path: String) = JSONObject(call(path, "DELETE", null).ifBlank { "{}" })

    /** Téléchargement binaire ; null en cas d'échec (l'auth n'est envoyée que vers le serveur). */
    suspend fun bytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        // Any failure, or any code other than 200 (even another 2xx), yields null instead of an
        // exception.
        runCatching {
            val conn = open(url, "GET")
            if (conn.responseCode != 200) null else conn.inputStream.use { it.readBytes() }
        }.getOrNull()
    }

    /** Envoie une photo au serveur ; renvoie le nom enregistré. */
    suspend fun uploadPhoto(file: File, label: String): String = withContext(Dispatchers.IO) {
        try {
            val conn = open("$baseUrl/photos", "POST", "image/jpeg")
            // For example, the label "a b" is sent as "a%20b".
            conn.setRequestProperty("X-Label", enc(label).replace("+", "%20"))
            // Streams with a fixed length taken from the file size, so the file must not change
            // during the upload.
            conn.setFixedLengthStreamingMode(file.length())
            conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            // Returns "" when the reply has no "saved" field.
            JSONObject(answer(conn)).optString("saved")
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError("Photo pas envoyée : serveur injoignable")
        }
    }

    fun thumbUrl(sku: String) = "$baseUrl/api/thumbs/${enc(sku)}.jpg"

    suspend fun alertDone(key: String) = post("/api/alerts/${enc(key)}/done")

    /** Envoie un fichier en multipart/form-data (champ « file »). */
    suspend fun postFile(path: String, file: File, name: String): JSONObject = withContext(Dispatchers.IO) {
        try {
            // The boundary comes from the clock and is assumed not to appear in the JPEG bytes.
            val boundary = "----assistant${System.currentTimeMillis()}"
            val conn = open(baseUrl + path, "POST", "multipart/form-data; boundary=$boundary")
            conn.outputStream.use { out ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
                file.inputStream().use { it.copyTo(out) }
                // The closing boundary ends in "--", which marks the single part as the last.
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            JSONObject(answer(conn).ifBlank { "{}" })
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError("Photo pas envoyée : serveur injoignable")
        }
    }

    /** Télécharge un fichier du serveur (PDF, bordereau) dans target ; renvoie le nombre d'octets. */
    suspend fun download(path: String, target: File) = withContext(Dispatchers.IO) {
        try {
            val conn = open(baseUrl + path, "GET")
            val code = conn.responseCode
            // Status codes are checked here rather than in answer, so a 401 during a download
            // leaves the stored session intact.
            if (code == 401 || code == 403) throw ApiError("Session expirée : reconnecte-toi")
            if (code !in 200..299) {
                throw ApiError(
                    when (code) {
                        // A 404 message depends on the path, for example "/labels/…" gives "Aucun
                        // bordereau prêt".
                        404 -> if (path.contains("/labels/")) "Aucun bordereau prêt" else "PDF introuvable sur le serveur"
                        else -> "Le serveur répond $code"
                    }
                )
            }
            target.parentFile?.mkdirs()
            // copyTo returns the number of bytes copied, which becomes the function's result.
            conn.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError("Serveur injoignable")
        }
    }
}

// Normalisation des réponses JSON (JSON natif Android).

fun clean(text: String?): String = when {
    // Parses HTML into plain text, for example "a &amp; b" becomes "a & b", then trims the result.
    text.isNullOrBlank() -> ""
    else -> Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString().trim()
}

// Une valeur JSON null donnerait "null" avec optString seul.
fun JSONObject.str(name: String) = if (isNull(name)) "" else optString(name)
/**
 * optString also returns numbers as text, so 12.5 and "12.5" both give 12.5. "12,5", a missing
 * field or null give 0.0.
 */
fun JSONObject.money(name: String) = str(name).toDoubleOrNull() ?: 0.0

/**
 * getJSONObject throws if an element is not an object.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }

// The same helpers in the called form (the JVM names keep them apart from the extensions).
@JvmName("strOf") fun str(json: JSONObject, name: String) = json.str(name)
/**
 * Without the JvmName, each function would compile to the same JVM signature as its extension
 * counterpart, for example str(JSONObject, String).
 */
@JvmName("moneyOf") fun money(json: JSONObject, name: String) = json.money(name)
@JvmName("objectsOf") fun objects(array: JSONArray?) = array.objects()
@JvmName("stringsOf") fun strings(array: JSONArray?) = array.strings()
