/*
 * Captures one PNG per app page as a numbered series. The stub runs without sign-in, so the first
 * page is the sign-in form; the test fills it in, then visits each bottom tab and each menu entry
 * in a fixed order. The screen helper waits for a marker text and for idle, then draws the
 * activity's window into a bitmap and writes it out. A counter shared across calls numbers the
 * files, so the numbers follow the order of the calls in run.
 */
package fr.torratec.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README): the stub on a free loopback port, MainActivity under Robolectric,
 * signed in through the sign-in screen, then every tab and menu page drawn to target/screens/NN-name.png.
 * Kept out of the normal test run; run with -Dtest=ScreensLauncher.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreensLauncher {
    /**
     * Without sign-in the app has no server address or key, so it opens on the sign-in screen that
     * the first shot captures.
     */
    private val stub = StubServer(signIn = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The stub is the outer rule, so its server is listening before MainActivity launches and is
     * stopped only after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private var shot = 0

    /**
     * shown is a text that appears only once the page's data has loaded, and it is matched as a
     * substring. With null, the shot is taken as soon as Compose is idle.
     */
    private fun screen(name: String, shown: String? = null) {
        if (shown != null) compose.waitForText(shown, substring = true)
        compose.waitForIdle()
        val dir = File("target/screens").apply { mkdirs() }
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The counter rises before formatting, so sign-in is 01, home is 02, the menu is 06
            // and the last menu entry, outbox, is 15.
            File(dir, "%02d-%s.png".format(++shot, name)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun run() {
        screen("sign-in")
        compose.onNodeWithText("Adresse du serveur").performTextReplacement(stub.url)
        compose.onNodeWithText("E-mail").performTextReplacement("vendeuse@example.fr")
        compose.onNodeWithText("Mot de passe").performTextReplacement("motdepasse")
        compose.onNodeWithText("Se connecter").performClick()
        compose.waitForText("Tableau de bord")
        for ((tab, name, shown) in listOf(Triple("Accueil", "home", "Alertes"), Triple("Messagerie", "inbox", "conversations"),
            Triple("Ajouter", "add", "Envoyer l'article"), Triple("Dressing", "dressing", " articles"))) {
            compose.onNodeWithText(tab).performClick()
            screen(name, shown)
        }
        compose.onNodeWithText("Autre").performClick()
        screen("menu")
        // Each entry is opened, captured, then left with the back button, so the next click lands
        // on the menu list again.
        for ((entry, name, shown) in listOf(Triple("Expéditions", "shipping", "colis à emballer"), Triple("Ventes", "sales", " ventes"),
            Triple("Étiquettes", "sku-labels", "Nouvelles"), Triple("Dressings suivis", "watches", " en ligne"), Triple("Messages aux favoris", "favorites", "Activé"),
            Triple("Réglages", "settings", "Négociation"), Triple("Agenda", "agenda", "prévu(s)"), Triple("État", "status", "Dernière lecture"),
            Triple("Articles en attente", "outbox", " en attente"))) {
            compose.onNodeWithText(entry).performClick()
            screen(name, shown)
            compose.onNodeWithContentDescription("Retour").performClick()
        }
    }
}
