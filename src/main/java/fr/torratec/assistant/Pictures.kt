package fr.torratec.assistant

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cache d'images partagé : décodage sous-échantillonné, budget de 24 Mo en mémoire,
 * et décodage servi sur Dispatchers.Default.
 */
object Pictures {
    // Octets décodés = mémoire, bien plus que le JPEG compressé.
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Sizes are counted in decoded bytes, so the 24 MiB limit bounds pixel memory rather than
        // the number of entries.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Accès synchrone au cache seulement. `null` si l'image doit encore être chargée. */
    fun cached(url: String): Bitmap? = cache[url]

    /**
     * Charge l'image et met à jour le cache. `null` si aucun octet n'est reçu
     * ou si le décodage échoue.
     */
    suspend fun load(api: Api, url: String, maxSide: Int = 400): Bitmap? {
        // A cache hit returns before any network request.
        cache[url]?.let { return it }
        val bytes = api.bytes(url) ?: return null

        val bitmap = withContext(Dispatchers.Default) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // Doubles while halving keeps a side at or above maxSide. For 4000×3000 with maxSide
            // 400 this gives 8, or 500×375. Failed bounds leave sample at 1.
            while (bounds.outWidth / (sample * 2) >= maxSide || bounds.outHeight / (sample * 2) >= maxSide) {
                sample *= 2
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }

        // A failed decode is not cached, so the next call downloads again.
        if (bitmap != null) cache.put(url, bitmap)
        return bitmap
    }
}
