/*
 * Exercises two starting states of MainActivity against the Python stub. SignInTest starts signed
 * out. It checks that a wrong password shows the error, and that the right one opens the dashboard
 * with the stub's own figures and stores the e-mail. DashboardTest starts signed in on the
 * dashboard. It checks that acting on an alert removes it both on screen and on the server, that a
 * refused action keeps it with the server's message, and that replying opens the conversation.
 */
package fr.torratec.assistant

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    private val stub = StubServer(signIn = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun wrongPasswordShowsTheErrorThenTheRightOneOpensTheDashboard() {
        compose.onNodeWithText("Adresse du serveur").performTextReplacement(stub.url)
        compose.onNodeWithText("E-mail").performTextReplacement("vendeuse@example.fr")
        compose.onNodeWithText("Mot de passe").performTextReplacement("mauvais")
        compose.onNodeWithText("Se connecter").performClick()
        compose.waitForText("E-mail ou mot de passe incorrect")

        // Only the password is replaced; the address and e-mail typed before stay in their fields.
        compose.onNodeWithText("Mot de passe").performTextReplacement("motdepasse")
        compose.onNodeWithText("Se connecter").performClick()
        compose.waitForText("Tableau de bord")
        // The tiles show the figures the stub computes from its sales.
        val sales = stub.call("GET", "/api/dashboard").getJSONObject("sales")
        // Waiting on the revenue text rather than the title gives the figures time to load before
        // margin is asserted at once.
        compose.waitForText(euros(sales.getDouble("revenue")))
        compose.onNodeWithText(euros(sales.getDouble("margin"))).assertIsDisplayed()
        assertEquals("vendeuse@example.fr", Api(compose.activity).email)
    }
}

@RunWith(AndroidJUnit4::class)
class DashboardTest {
    private val stub = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val alert = "marc.dupuis demande une photo de l'étiquette"

    @Test
    fun actingOnAnAlertRemovesIt() {
        compose.scrollToText(alert)
        compose.onAllNodesWithText("J'ai agi")[0].performClick()
        compose.waitForNoText(alert)
        // Reading the stub's own list confirms that the action reached the server, not only the
        // screen.
        assertEquals(1, stub.call("GET", "/api/dashboard").getJSONArray("alerts").length())
    }

    @Test
    fun aRefusedAlertStaysWithTheServersError() {
        compose.scrollToText(alert)
        // Armed once the alert is on screen. With the defaults, only the next POST to this path
        // answers 500 with this text.
        stub.fail("POST", "/api/alerts/al-1/done", "Alerte verrouillée")
        compose.onAllNodesWithText("J'ai agi")[0].performClick()
        compose.waitForText("Alerte verrouillée")
        compose.onNodeWithText(alert).assertIsDisplayed()
    }

    @Test
    fun anAlertOpensItsConversation() {
        compose.scrollToText(alert)
        compose.onNodeWithText("Répondre sans photo").performClick()
        compose.waitForText("Pourriez-vous envoyer une photo de l'étiquette ?")
    }
}
