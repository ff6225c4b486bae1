/*
 * Tests of the Messagerie screen run against the stub server: searching, replying, offers, opening
 * a thread on the site, and sending a photo from the camera. open() goes into the inbox, picks an
 * optional filter chip and then opens a conversation by the name shown. The checks compare what is
 * on screen with the thread as the server stores it, read back through the stub, and with the
 * latest toast.
 */
package fr.torratec.assistant

import android.Manifest
import android.app.Activity
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class InboxTest {
    private val stub = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun open(who: String, chip: String? = null) {
        compose.onNodeWithText("Messagerie").performClick()
        // The chip is clicked before the conversation is looked for, so the list is already
        // narrowed when the name is searched.
        chip?.let { compose.waitForText(it); compose.onNodeWithText(it).performClick() }
        compose.waitForText(who)
        compose.onNodeWithText(who).performClick()
    }

    private fun lastMessage(thread: String) =
        stub.call("GET", "/api/accounts/$thread").getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }

    /**
     * waitForIdle inside the loop lets pending work post its toast before each check.
     */
    private fun waitForToast(text: String) = compose.waitUntil { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    private fun reply(text: String) {
        compose.onNodeWithText("Votre réponse").performTextInput(text)
        compose.onNodeWithContentDescription("Envoyer").performClick()
    }

    @Test
    fun theSearchTextNarrowsTheList() {
        compose.onNodeWithText("Messagerie").performClick()
        compose.waitForText("camille_b")
        compose.onNode(hasSetTextAction()).performTextInput("Veste")
        // Typing narrows the list: one conversation disappears while the one that matches stays on
        // screen.
        compose.waitForNoText("camille_b")
        compose.onNodeWithText("marc.dupuis").assertIsDisplayed()
    }

    @Test
    fun aReplyAppearsAndBackRefreshesTheUnreadCounts() {
        open("camille_b")
        compose.waitForText("D'accord pour 20 €, merci !")
        reply("Merci, je l'envoie demain.")
        compose.waitForText("Merci, je l'envoie demain.")
        waitForToast("Envoyé")
        Espresso.pressBack()
        // Going back reloads the counts: the subtitle now shows 1 unread.
        compose.waitForText("4 conversations · 1 non lues")
        // The tab's badge (inside the icon's cleared semantics) follows the dashboard reload.
        compose.waitUntil { compose.onAllNodesWithText("1", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRefusedReplyKeepsTheDraft() {
        open("camille_b")
        // The failure is set up after the thread has loaded, so only the reply call is refused.
        stub.fail("POST", "/api/accounts/lea/threads/tt-1001/reply", "Conversation fermée")
        reply("Toujours dispo ?")
        waitForToast("Conversation fermée")
        compose.onNodeWithText("Toujours dispo ?").assertIsDisplayed()
        // The server's last message is unchanged, so the refused reply was not stored.
        assertEquals("D'accord pour 20 €, merci !", lastMessage("lea/threads/tt-1001").getString("body"))
    }

    @Test
    fun anOfferOnLeboncoinShowsItsPriceAndTheThreadOpensOnTheSite() {
        open("Sophie", "leboncoin")
        compose.waitForText("Accepter 45 €")
        compose.onNodeWithText("Prix").performTextInput("42")
        compose.onNodeWithText("Proposer").performClick()
        // The proposed price shows in the thread, and the server records it as the string "42".
        compose.waitForText("Offre : 42 €")
        waitForToast("Offre envoyée.")
        assertEquals("42", lastMessage("lea-leboncoin/threads/lbc:88712").getString("price"))
        compose.onNodeWithContentDescription("Ouvrir sur leboncoin").performClick()
        // Opening the thread on the site starts an activity whose data is the thread's web
        // address.
        assertEquals("https://www.leboncoin.fr/messages/id/lbc:88712", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun aPhotoFromTheCameraIsSentAfterConfirmation() {
        // The permission is granted first, so tapping Photo goes straight to the capture intent.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        open("marc.dupuis")
        compose.onNodeWithContentDescription("Photo").performClick()
        val asked = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
        // Writes the image that the capture would produce into the file the app reads. Then
        // RESULT_OK is delivered with null data.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(compose.activity.cacheDir, "message-photo.jpg"))
        // The result is delivered on the UI thread, like a real activity result.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(asked, Activity.RESULT_OK, null) }
        compose.waitForText("Envoyer")
        compose.onNodeWithText("Envoyer").performClick()
        waitForToast("Photo envoyée.")
        // A confirmed send attaches exactly one photo to the thread.
        assertEquals(1, lastMessage("lea/threads/tt-1002").getJSONArray("photos").length())
    }
}
