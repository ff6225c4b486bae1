/*
 * Tests of sales, shipping and label printing. PrintSpooler takes the place of PrintManager.print,
 * so any print runs the document adapter and keeps the PDF as text. open() empties the recorded
 * jobs, then goes through "Autre" to the entry and waits for a marker text. The tests check
 * started activities, files in the cache, the recorded print jobs and toasts.
 */
package fr.torratec.assistant

import android.content.Intent
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Robolectric has no print service: this one lays out and writes each job into a file, as the spooler would. */
@Implements(PrintManager::class)
class PrintSpooler {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val out = File.createTempFile("print", ".pdf")
        // The old attributes, cancellation signal and extras are passed as null, and the empty
        // callback ignores the layout result.
        adapter.onLayout(null, PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {}, null)
        // The adapter closes the descriptor with its stream (closing the ParcelFileDescriptor too fails on Java 17).
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY), null,
            object : PrintDocumentAdapter.WriteResultCallback() {})
        // ISO-8859-1 maps each byte to one character, so the whole PDF survives and text markers
        // can be searched with in.
        jobs += name to String(out.readBytes(), Charsets.ISO_8859_1)
        // No PrintJob is returned, so the app gets null back from print.
        return null
    }

    /**
     * Shared companion state: it keeps its jobs across tests until open() clears it.
     */
    companion object { val jobs = mutableListOf<Pair<String, String>>() }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [PrintSpooler::class])
class SalesTest {
    private val stub = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun open(entry: String, text: String) {
        // Clears jobs left over from earlier tests.
        PrintSpooler.jobs.clear()
        compose.onNodeWithText("Autre").performClick()
        compose.onNodeWithText(entry).performClick()
        compose.waitForText(text)
    }

    @Test
    fun aBordereauIsDownloadedAndOpened() {
        open("Ventes", "5 ventes")
        // Forms the first sale's label, expecting it to be downloaded and opened.
        compose.onAllNodesWithText("Former le bordereau")[0].performClick()
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(compose.activity).nextStartedActivity
        // The opened file must be a PDF shown through a view intent.
        assertEquals(Intent.ACTION_VIEW to "application/pdf", intent.action to intent.type)
        // The first sale's label is saved in the cache under its SKU.
        assertEquals("%PDF", File(compose.activity.cacheDir, "pdf/bordereau-LV101.pdf").readText().take(4))
    }

    @Test
    fun aPackedSaleLeavesTheList() {
        open("Expéditions", "Robe portefeuille fleurie")
        compose.onAllNodesWithText("Emballe")[0].performClick()
        compose.waitForNoText("Robe portefeuille fleurie")
        // Packing one sale lowers the count of parcels to pack to 2 and the count of labels to 1.
        compose.onNodeWithText("2 colis à emballer").assertExists()
        compose.onNodeWithText("Tous les bordereaux (1)").assertExists()
    }

    @Test
    fun allLabelsArePrinted() {
        open("Expéditions", "Tous les bordereaux (2)")
        compose.onNodeWithText("Imprimer").performClick()
        compose.waitUntil(10_000) { PrintSpooler.jobs.isNotEmpty() }
        // single() fails unless exactly one job was printed, and that job holds both labels.
        val (name, pdf) = PrintSpooler.jobs.single()
        assertEquals("bordereaux-10x15.pdf", name)
        assertTrue(pdf.startsWith("%PDF") && "TX7001" in pdf && "LBC5520" in pdf)
    }

    @Test
    fun skuLabelsFollowTheLastOnes() {
        open("Étiquettes", "Imprimer 10 étiquettes")
        compose.onNodeWithText("Imprimer 10 étiquettes").performClick()
        // The numbering goes on from the last labels printed: LV121 to LV130, then LV131 to LV140.
        compose.waitForText("Dernières imprimées : LV121 – LV130")
        compose.onNodeWithText("Planche A4 (autocollants)").performClick()
        compose.onNodeWithText("Imprimer 10 étiquettes").performClick()
        compose.waitForText("Dernières imprimées : LV131 – LV140")
        // The jobs are destructured in print order, so the first is the single labels and the
        // second the A4 sheet.
        val (single, sheet) = PrintSpooler.jobs.map { it.second }
        assertTrue("SKU LV121 - LV130" in single && "planche A4" !in single)
        assertTrue("SKU LV131 - LV140" in sheet && "planche A4" in sheet)
    }

    @Test
    fun noLabelReadySaysSo() {
        // Both sales are marked packed directly on the server before the screen opens, so no label
        // is ready.
        listOf(1, 2).forEach { stub.call("POST", "/api/sales/$it/packed") }
        open("Expéditions", "Tous les bordereaux (0)")
        compose.onNodeWithText("PDF 10x15").performClick()
        // Waits for any toast, then checks its exact text, so a different message fails with a
        // clear difference.
        compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Aucun bordereau prêt", ShadowToast.getTextOfLatestToast())
        // No viewer is started when there is no label.
        assertNull(shadowOf(compose.activity).nextStartedActivity)
    }
}
