/*
 * Robolectric tests of the add-article camera row and of the outbox that holds articles not yet
 * sent. FakeShutter takes the place of ImageCapture.takePicture: it writes a small JPEG whose
 * header asks for a quarter turn and records the flash mode of each shot. The StubServer rule
 * wraps the activity rule, so the server is up before MainActivity starts. The tests check the UI
 * against three things: the files under filesDir/shots, the server's state from /api/_state, and
 * the latest toast.
 */
package fr.torratec.assistant

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast

/** What the camera hands in: a 60×30 JPEG whose EXIF says "turn 90°", then onImageSaved. */
@Implements(ImageCapture::class, isInAndroidSdk = false)
class FakeShutter {
    /**
     * Gives access to the real ImageCapture the app configured, so the flash mode it set can be
     * read.
     */
    @RealObject lateinit var capture: ImageCapture

    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        // Records the flash mode in force for this shot. Each shot overwrites the value, so a test
        // reads it right after the shot it cares about.
        flash = capture.flashMode
        // This assumes the app asks for file output; with any other output option the !! throws.
        val file = options.file!!
        // The stored pixels are 60 wide and 30 high. An upright copy therefore measures 30 × 60,
        // which is what the first test checks.
        file.outputStream().use { Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The orientation tag is written after the pixels are saved, and saveAttributes rewrites
        // the file with it.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        // The callback goes through the executor the app passed in, so it runs on the thread the
        // app chose.
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }

    /**
     * This is companion state shared by every test in the JVM. It stays at -1 until a shot is
     * taken and is not reset between tests.
     */
    companion object { var flash = -1 }
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FakeShutter::class])
class CameraTest {
    private val stub = StubServer()
    // The default dispatcher resumes a coroutine on the IO thread that ends its withContext(Dispatchers.IO)
    // (toasts then throw, the row remeasures off the main thread); this one resumes it on the main thread.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Sorting by path puts the shots in name order, so files()[0] is the first saved shot.
     */
    private fun files() = File(compose.activity.filesDir, "shots").listFiles().orEmpty().sorted()
    private fun size(file: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(file.path, it) }.run { outWidth to outHeight }
    private fun nodes(description: String) = compose.onAllNodesWithContentDescription(description)
    private fun state() = stub.call("GET", "/api/_state")
    private fun click(text: String) { compose.onNodeWithText(text).performClick() }

    /**
     * Each shot waits until one more "Photo" node appears before the next click, so shots never
     * overlap; after 10 s the wait fails.
     */
    private fun shoot(n: Int) = repeat(n) {
        val before = nodes("Photo").fetchSemanticsNodes().size
        compose.onNodeWithContentDescription("Prendre la photo").performClick()
        compose.waitUntil(10_000) { nodes("Photo").fetchSemanticsNodes().size == before + 1 }
    }

    private fun openOutbox(waiting: Int) {
        click("Autre")
        // The outbox entry sits at index 9 of a lazy list, so the test scrolls there before the
        // node exists.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
        compose.waitForText("Articles en attente")
        click("Articles en attente")
        // The count in the outbox subtitle confirms how many articles are waiting.
        compose.waitForText("$waiting en attente")
    }

    @Before
    fun openAdd() = click("Ajouter")

    @Test
    fun aShotJoinsTheRowUprightAndTheFlashIsForItAlone() {
        // The flash is turned on before the first shot only; the second shot must find it off
        // again.
        compose.onNodeWithContentDescription("Flash").performClick()
        shoot(1)
        assertEquals(ImageCapture.FLASH_MODE_ON, FakeShutter.flash)
        assertEquals(30 to 60, size(files()[0]))
        shoot(1)
        assertEquals(ImageCapture.FLASH_MODE_OFF, FakeShutter.flash)
        compose.onNodeWithText("Envoyer l'article (2 photos)").assertExists()
    }

    @Test
    fun aTurnedShotIsRewrittenSideways() {
        shoot(1)
        compose.onNodeWithContentDescription("Tourner").performClick()
        // Turning the upright 30 × 60 shot gives 60 × 30 on disk, once the file has been
        // rewritten.
        compose.waitUntil(10_000) { size(files()[0]) == 60 to 30 }
    }

    @Test
    fun aDeletedShotLeavesTheRowAndTheDisk() {
        shoot(1)
        compose.onNodeWithContentDescription("Supprimer").performClick()
        compose.waitForText("Envoyer l'article (0 photos)")
        // Both the thumbnails and the files on disk must be gone, so their sum is 0.
        assertEquals(0, nodes("Photo").fetchSemanticsNodes().size + files().size)
    }

    @Test
    fun aLongPressDragSwapsAShotWithItsNeighbour() {
        shoot(2)
        val (first, second) = files()
        nodes("Photo")[0].performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // After the long press, the drag moves 70 % of a thumbnail's width to the right, past
            // the middle of its neighbour.
            moveBy(Offset(width * .7f, 0f))
            up()
        }
        // The second shot now leads the row: deleting the leftmost removes it.
        val lead = nodes("Supprimer").fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.left }.index
        nodes("Supprimer")[lead].performClick()
        compose.waitUntil(10_000) { files() == listOf(first) }
        // The second shot's file is gone, so deleting the lead thumbnail removed the second shot.
        assertEquals(false, second.exists())
    }

    @Test
    fun aSentArticleUploadsEveryPhotoThenCallsTheBuffer() {
        shoot(2)
        click("Envoyer l'article (2 photos)")
        // The toast reports that the article is kept with 1 waiting. The counter on the row then
        // goes back to 0 photos.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Article gardé sur le téléphone (1 en attente), envoi dès qu'il y a du réseau" }
        compose.onNodeWithText("Envoyer l'article (0 photos)").assertExists()
        compose.waitUntil(10_000) { state().getJSONArray("buffer").length() == 1 }
        val label = state().getJSONArray("buffer").getString(0)
        // Both photos are filed under the label the buffer received, in the order they were taken.
        assertEquals("[\"001.jpg\",\"002.jpg\"]", state().getJSONObject("photos").getJSONArray(label).toString())
        // Once the send is finished, the outbox is empty again.
        openOutbox(0)
    }

    @Test
    fun anAccentedLabelIsSavedUnderItsOwnName() = runBlocking {
        val photo = File(compose.activity.filesDir, "photo.jpg").apply { writeBytes(byteArrayOf(1)) }
        // The accented label reaches the stored name unchanged, as the folder in front of the
        // photo's file name.
        assertEquals("Robe été/001.jpg", Api(compose.activity).uploadPhoto(photo, "Robe été"))
    }

    @Test
    fun localModeKeepsTheArticleUntilItIsRemoved() {
        openOutbox(0)
        // Flips the outbox's only switch. By this test's name it selects local mode, where the
        // article is kept on the phone rather than sent.
        compose.onNode(isToggleable()).performClick()
        click("Ajouter")
        shoot(1)
        click("Envoyer l'article (1 photos)")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Article gardé sur le téléphone (1 en attente)" }
        openOutbox(1)
        compose.onNodeWithText("1 photos").assertExists()
        // No photo reached the server while the article was kept locally.
        assertEquals(0, state().getJSONObject("photos").length())
        compose.onNodeWithContentDescription("Retirer").performClick()
        compose.waitForText("0 en attente")
    }

    @Test
    fun aRefusedBufferCallKeepsTheArticleAndTheRetrySendsNoPhotoTwice() {
        // The buffer call fails, while the photo uploads before it still succeed.
        stub.fail("POST", "/api/buffer-kavis", "Tampon indisponible")
        shoot(2)
        click("Envoyer l'article (2 photos)")
        // Counts ".jpg" in the serialized photos object: n occurrences split the text into n + 1
        // parts, so two photos give 3 parts and a result of 2.
        val sent = { state().getJSONObject("photos").toString().split(".jpg").size - 1 }
        // The wait also lasts until the Outbox has stopped running, so the retry below does not
        // overlap the first attempt.
        compose.waitUntil(10_000) { sent() == 2 && !Outbox.running.value }
        openOutbox(1)
        click("Envoyer maintenant")
        compose.waitForText("0 en attente")
        // After the retry the count is still 2, so no photo was uploaded a second time.
        assertEquals(2, sent())
        assertEquals(1, state().getJSONArray("buffer").length())
    }
}
