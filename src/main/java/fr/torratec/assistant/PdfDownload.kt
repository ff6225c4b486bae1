package fr.torratec.assistant

import android.content.Context
import java.io.File

/**
 * Télécharge un PDF dans le cache, l'enregistre dans Téléchargements puis l'ouvre.
 * Une [ApiError] est signalée par un toast.
 */
suspend fun downloadAndOpenPdf(
    context: Context,
    name: String,
    api: Api,
    path: String,
    toast: (String) -> Unit,
) {
    try {
        val file = File(context.cacheDir, "pdf/$name")
        api.download(path, file)
        val saved = saveToDownloads(context, file)
        // The cache copy is opened even if saving to Downloads failed.
        openPdf(context, file)
        if (saved) toast("Enregistré dans Téléchargements : $name")
    } catch (e: ApiError) {
        toast(e.message ?: "PDF impossible à télécharger")
    }
}
