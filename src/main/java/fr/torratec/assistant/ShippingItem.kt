/*
 * Shows a card in a lazy list for the combined label PDF served from the a-emballer path, titled
 * with the count passed in as withLabel. Imprimer downloads the 10x15 version into the app cache
 * and prints it inside a coroutine in the caller's scope. The two outlined buttons only pass a
 * server path and a suggested file name to the pdf callback, for the 10x15 and A4 formats.
 */
package fr.torratec.assistant

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

@Composable
fun LazyItemScope.ShippingItem(
    withLabel: Int,
    scope: CoroutineScope,
    context: Context,
    api: Api,
    toast: (String) -> Unit,
    pdf: (path: String, name: String) -> Unit,
) {
    WhiteCard(Modifier.padding(horizontal = 16.dp)) {
        Text("Tous les bordereaux ($withLabel)", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Downloads all pending labels in 10x15 format and sends them to the printer
            val onPrint: () -> Unit =
                remember(
                    scope,
                    context,
                    api,
                    toast,
                ) {
                    {
                        // The download runs in the scope the caller passed in, so the job lasts as
                        // long as that scope rather than this list item.
                        scope.launch {
                            try {
                                // The same cache path is used on every print, under a bordereaux
                                // folder inside cacheDir.
                                val file =
                                    File(
                                        context.cacheDir,
                                        "bordereaux/bordereaux-10x15.pdf",
                                    )
                                api.download(
                                    "/api/labels/a-emballer.pdf?colis=a-emballer&format=10x15",
                                    file,
                                )
                                // Printing starts only after download returns; if download throws
                                // ApiError, printPdf is skipped and a toast shows the message
                                // instead.
                                printPdf(context, file)
                            } catch (e: ApiError) {
                                toast(e.message ?: "Impression impossible")
                            }
                        }
                    }
                }
            Button(onClick = onPrint) {
                Text("Imprimer")
            }
            // This is keyed on pdf alone because the path and name are constants, while onPrint
            // also captures scope, context, api and toast.
            val onPdf10x15 =
                remember(
                    pdf,
                ) {
                    {
                        pdf("/api/labels/a-emballer.pdf?colis=a-emballer&format=10x15", "bordereaux-10x15.pdf")
                    }
                }
            OutlinedButton(
                onClick =
                    onPdf10x15,
            ) { Text("PDF 10x15") }
            // Same server path as the 10x15 button, but with format=a4 and a different suggested
            // file name.
            val onPdfA4 = remember(pdf) { { pdf("/api/labels/a-emballer.pdf?colis=a-emballer&format=a4", "bordereaux-a4.pdf") } }
            OutlinedButton(onClick = onPdfA4) {
                Text("PDF A4")
            }
        }
    }
}
