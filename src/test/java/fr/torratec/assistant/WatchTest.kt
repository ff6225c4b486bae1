/*
 * Tests the "Dressings suivis" page against the stub's watch list. Each action is checked on
 * screen and through watches(), which reads the stub's state directly. The stub starts with two
 * watches, 12345-julie and 67890-anais. The tests pair the nth switch, run or delete button with
 * the nth item of that array, so they rely on both lists having the same order.
 */
package fr.torratec.assistant

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WatchTest {
    private val stub = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * followAddsTheWatch expects the login 555-claire, the last segment of this URL, as the third
     * watch at index 2.
     */
    private val url = "https://www.torratec.fr/member/555-claire"

    private fun watches() = stub.call("GET", "/api/watches").getJSONArray("watches")

    private fun follow() {
        compose.openMenu("Dressings suivis")
        // Waiting for the count of two makes sure the list has loaded before the URL is typed.
        compose.waitForText("2 suivis")
        compose.onNodeWithText("URL du dressing Torratec").performTextReplacement(url)
        compose.onNodeWithText("Suivre").performClick()
    }

    @Test
    fun followAddsTheWatch() {
        follow()
        compose.waitForToast("Dressing suivi ✓")
        compose.scrollToText("555-claire")
        assertEquals("555-claire", watches().getJSONObject(2).getString("login"))
    }

    @Test
    fun aRefusedFollowKeepsTheUrl() {
        // Armed before follow(), so the POST sent by Suivre gets a 500 carrying this text.
        stub.fail("POST", "/api/watches", "Dressing privé")
        follow()
        compose.waitForToast("Dressing privé")
        compose.onNodeWithText(url).assertExists()
    }

    @Test
    fun theSwitchTurnsTheWatchOff() {
        compose.openMenu("Dressings suivis")
        compose.scrollToText("12345-julie")
        compose.onAllNodes(isToggleable())[0].performClick()
        // assertIsOff throws until the switch shows off, so runCatching turns it into a condition
        // that can be polled.
        compose.waitUntil(10_000) { runCatching { compose.onAllNodes(isToggleable())[0].assertIsOff() }.isSuccess }
        assertFalse(watches().getJSONObject(0).getBoolean("active"))
    }

    @Test
    fun runCountsTheItems() {
        compose.openMenu("Dressings suivis")
        compose.scrollToText("67890-anais")
        compose.onAllNodesWithContentDescription("Lancer")[1].performClick()
        compose.waitForText("1 en ligne · 1 parties", substring = true)
        assertFalse(watches().getJSONObject(1).isNull("last_run_at"))
    }

    @Test
    fun aWatchOpensOnItsItemsAndComesBack() {
        compose.openMenu("Dressings suivis")
        compose.scrollToText("67890-anais")
        // The login is matched in the unmerged tree, where its text is a node of its own that can
        // take the click.
        compose.onNodeWithText("67890-anais", useUnmergedTree = true).performClick()
        compose.waitForText("Sac seau cuir")
        compose.onNodeWithText("12 € · partie").assertExists()
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForText("Suivre un dressing")
    }

    @Test
    fun deleteRemovesTheWatch() {
        compose.openMenu("Dressings suivis")
        compose.scrollToText("12345-julie")
        compose.onAllNodesWithContentDescription("Supprimer")[0].performClick()
        compose.waitForNoText("12345-julie")
        assertEquals(1, watches().length())
    }
}
