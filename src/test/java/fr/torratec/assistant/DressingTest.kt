/*
 * Checks that each filter or sort choice on the Dressing screen changes both which articles are
 * listed and their order. skus() reads the list's key-to-index semantics, so rows that are
 * scrolled out of view still count. Each choice waits until the SKU order matches the one
 * expected.
 */
package fr.torratec.assistant

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DressingTest {
    private val stub = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    // The list's rows (keyed by SKU) in their order, composed or not.
    private fun skus() = compose.onNode(hasScrollToIndexAction()).fetchSemanticsNode().config[SemanticsProperties.IndexForKey]
        .let { index -> (101..106).map { "LV$it" }.filter { index(it) >= 0 }.sortedBy(index) }

    private fun choose(chip: String, vararg expected: String) {
        compose.onNodeWithText(chip).performClick()
        // Polls until the list matches exactly, so an extra row or a wrong order makes the test
        // time out.
        compose.waitUntil(10_000) { skus() == expected.toList() }
    }

    @Test
    fun eachChoiceChangesWhatIsShownAndItsOrder() {
        compose.onNodeWithText("Dressing").performClick()
        // The initial view lists four articles in descending SKU order. The Leboncoin filter then
        // keeps two, "Prix ↑" swaps them, and "Toutes" adds LV104 at the end while keeping the
        // price order.
        compose.waitUntil(10_000) { skus() == listOf("LV106", "LV105", "LV103", "LV102") }
        compose.onNodeWithText("Bottines cuir noir T39").assertExists()
        choose("Sur Leboncoin", "LV105", "LV102")
        choose("Prix ↑", "LV102", "LV105")
        choose("Toutes", "LV102", "LV105", "LV104")
        compose.onNodeWithText("Chemise en lin blanche").assertExists()
        compose.onNodeWithText("18 €").assertExists()
    }
}
