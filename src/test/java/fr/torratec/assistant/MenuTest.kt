/*
 * Tests of the screens under the menu: status, agenda, settings, favourite messages and help
 * requests. Each test opens its entry with openMenu and then works against the stub server. Saved
 * values are read back from the server's JSON, and toasts are checked through waitForToast.
 */
package fr.torratec.assistant

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class MenuTest {
    private val stub = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun statusShowsTheFigures() {
        compose.openMenu("État")
        compose.waitForText("42 ok · 1 échec")
        compose.scrollToText("Délai dépassé")
        compose.scrollToText("envoyées")
    }

    @Test
    fun agendaFollowsTheWindowAndThePlatform() {
        // The "7 j" window hides the republication cycle, "Leboncoin" narrows the events to that
        // platform, and "31 j" brings back a later event.
        compose.openMenu("Agenda")
        compose.scrollToText("Cycle de republication")
        compose.onNodeWithText("7 j").performClick()
        compose.waitForNoText("Cycle de republication")
        // Grouped under its day, as the app names it.
        val at = stub.call("GET", "/api/calendar").getJSONArray("events").getJSONObject(2).getString("at")
        // The day header is rebuilt the way the app names it: the event's instant is moved into
        // the paris zone and formatted in French.
        compose.waitForText(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH).format(OffsetDateTime.parse(at).atZoneSameInstant(paris)))
        compose.onNodeWithText("Offre aux favoris").assertExists()
        compose.onNodeWithText("Leboncoin").performClick()
        compose.waitForNoText("Offre aux favoris")
        compose.onNodeWithText("Remonter l'annonce du sac").assertExists()
        compose.onNodeWithText("31 j").performClick()
        compose.scrollToText("Baisse de prix manteaux")
    }

    @Test
    fun aSettingIsSavedAndReadBack() {
        compose.openMenu("Réglages")
        // Typing a decimal comma must end up as a decimal number: "32", ",", "5" is saved as 32.5.
        compose.onNodeWithText("Négociation").performClick()
        compose.waitForText("Marge visée (%)")
        // Typed one key at a time, as on the phone.
        compose.onNodeWithText("Marge visée (%)").performTextReplacement("32")
        compose.onNodeWithText("Marge visée (%)").performTextInput(",")
        compose.onNodeWithText("Marge visée (%)").performTextInput("5")
        compose.onNodeWithText("Enregistrer").performClick()
        compose.waitForToast("Enregistré")
        // The value is read from the server's automations JSON, not from the screen.
        assertEquals(32.5, stub.call("GET", "/api/automations").getJSONObject("negotiation").getDouble("margin_percent"), 0.0)
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Négociation").performClick()
        // Back on the same section, the field shows the saved value with a point.
        compose.waitForText("32.5")
        // Its last decimal erased, then another typed: the point stays.
        compose.onNodeWithText("Marge visée (%)").performTextReplacement("32.")
        compose.onNodeWithText("Marge visée (%)").performTextInput("7")
        // "32." plus "7" becomes "32.7": the trailing point survives while the field is being
        // edited.
        compose.onNodeWithText("32.7").assertExists()
        // The phone's back key leaves the page, then the list, for the menu.
        for (then in listOf("Cycle de vie", "Expéditions")) {
            // The back key is dispatched on the UI thread. The first press returns to the list of
            // sections, the second to the menu.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText(then)
        }
    }

    @Test
    fun aRefusedSaveKeepsTheEdit() {
        compose.openMenu("Messages aux favoris")
        compose.waitForText("Message de lot")
        stub.fail("PUT", "/api/favorite-message", "Réglages verrouillés")
        // The edit is typed after the failure has been set up, so the save is refused.
        compose.onNodeWithText("Message de lot").performTextReplacement("Deux articles : -20 %")
        compose.onNodeWithText("Enregistrer").performClick()
        compose.waitForToast("Réglages verrouillés")
        compose.onNodeWithText("Deux articles : -20 %").assertExists()
        // After the refusal the button is enabled again, so the user can retry with the same text.
        compose.onNodeWithText("Enregistrer").assertIsEnabled()
    }

    @Test
    fun aHelpRequestIsSent() {
        compose.openMenu("Demander de l'aide")
        // The send button stays disabled while the field is empty.
        compose.onNodeWithText("Envoyer").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Le bordereau ne s'imprime pas")
        compose.onNodeWithText("Envoyer").performClick()
        compose.waitForToast("Envoyé : on te répond par e-mail")
        // The stub keeps the help requests it received in its state, and the first one holds the
        // text typed here.
        val sent = stub.call("GET", "/api/_state").getJSONArray("feedback").getJSONObject(0)
        assertEquals("Le bordereau ne s'imprime pas", sent.getString("text"))
    }
}
