/*
 * Builds a generic settings editor. SettingsScreen fetches a JSON object for a page, and
 * ObjectEditor walks its keys and picks a control for each value type. Every control writes its
 * edits straight into that same JSONObject. Compose does not see mutations inside a JSONObject, so
 * editors call a shared changed callback that bumps a version counter; that counter is passed down
 * so lists and remembered text can be rebuilt. Saving sends the whole loaded object back with a
 * PUT, even when only one section is shown.
 */
package fr.torratec.assistant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps JSON keys to the French captions shown above each control; any key not listed here gets a
 * derived caption in label.
 */
private val LABELS = mapOf(
    "enabled" to "Activé",
    "sending_enabled" to "Envoi activé",
    "message" to "Message",
    "bundle_enabled" to "Message de lot activé",
    "bundle_message" to "Message de lot",
    "no_offer_message" to "Message sans offre",
    "offer" to "Offre",
    "tiers" to "Paliers",
    "kind" to "Type",
    "value" to "Valeur",
    "up_to" to "Jusqu'à (€)",
    "above" to "Au-delà",
    "by_category" to "Par catégorie",
    "catalog_ids" to "Catégories Torratec",
    "tags" to "Balises",
    "name" to "Nom",
    "per_day" to "Par jour",
    "favorite" to "Favoris",
    "offer_" to "Offres",
    "accept_offer" to "Acceptations d'offre",
    "order_label" to "Bordereaux",
    "feedback" to "Évaluations",
    "favorites" to "Favoris",
    "delay_minutes" to "Délai (minutes, min–max)",
    "max_age_hours" to "Âge max (heures)",
    "bundle_hours" to "Fenêtre de lot (heures)",
    "followup" to "Relance",
    "hours" to "Heures (min–max)",
    "max_age_days" to "Âge max (jours)",
    "messages" to "Messages",
    "after_sale" to "Après-vente",
    "max_step_days" to "Étape max (jours)",
    "steps" to "Étapes",
    "paid" to "Payée",
    "shipped" to "Expédiée",
    "delivered" to "Livrée",
    "completed" to "Finalisée",
    "margin_percent" to "Marge visée (%)",
    "defect_margin_percent" to "Marge si défaut (%)",
    "stages" to "Paliers",
    "flexible_euros" to "Souplesse (€)",
    "accept_discount_percent" to "Accepter jusqu'à -% ",
    "accept_margin_percent" to "Accepter si marge ≥ (%)",
    "small_gain_percent" to "Petit gain (%)",
    "no_negotiation_catalogs" to "Catégories sans négociation",
    "accept" to "Accepter",
    "counter" to "Contre-offre",
    "final" to "Dernière offre",
    "refuse" to "Refus",
    "after_final" to "Après la dernière offre",
    "every_days" to "Tous les (jours)",
    "price_drop" to "Baisse de prix (€)",
    "spacing_minutes" to "Espacement (minutes, min–max)",
    "restage_photos" to "Photos remises en scène",
    "require_proven" to "Seulement après une republication réussie",
    "max_reposts" to "Republications max",
    "after_days" to "Après (jours)",
    "options" to "Options",
    "text" to "Texte",
    "text_strength" to "Intensité du texte",
    "photos" to "Photos",
    "frame" to "Cadre",
    "frame_style" to "Style du cadre",
    "frame_percent" to "Cadre (%)",
    "message_" to "Messages",
    "offer_percent" to "Remise (%)",
    "variants" to "Autres formulations (test A/B)",
    "photo_requests" to "Demandes de photo",
    "queued_threads" to "Conversations en file",
    "review_queue" to "À relire",
)

/**
 * Parent-specific cases are checked before the map, so the same key can read differently under
 * different groups. Unknown keys are made readable by replacing underscores and capitalising, so
 * "max_age" shows as "Max age".
 */
internal fun label(key: String, parent: String = ""): String = when {
    key == "accept" && parent == "photo_requests" -> "J'accepte de prendre des photos en plus"
    key == "offer" && parent == "per_day" -> "Offres"
    key == "message" && parent == "per_day" -> "Messages"
    else -> LABELS[key] ?: key.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

@Composable
fun SettingsScreen(api: Api, page: SettingsPage, toast: (String) -> Unit, modifier: Modifier, onBack: () -> Unit) {
    // The system back gesture runs the same onBack that is also passed to Title.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // Holds the full document from the server. It stays null until the first load succeeds, and it
    // is both the object being edited and the one sent on save.
    var whole by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Disables the save button from the tap until saveSettings reports completion, so a second PUT
    // cannot be started from the button while one is running.
    var saving by remember { mutableStateOf(false) }
    // Incrémenté à chaque modification
    var version by remember { mutableIntStateOf(0) }

    // Reloads whenever the page changes. A failed request leaves whole as it was and only sets the
    // error message.
    LaunchedEffect(page) {
        runCatching { api.get(page.path) }
            .onSuccess { whole = it; error = null }
            .onFailure { error = it.message }
    }
    // Shows only the page's section when it has one. If that key is absent or not an object,
    // optJSONObject yields null and the list shows the error or loading banner instead.
    val target = whole?.let { w -> page.section.let { section -> if (section != null) w.optJSONObject(section) else w } }
    Column(modifier = modifier.fillMaxSize().imePadding()) {
        Title(page.title, page.subtitle, onBack)
        ErrorBanner(error)
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
        ) {
            if (target == null) {
                item { ErrorBanner(error ?: "Chargement…") }
            } else {
                // version is passed in so that this item recomposes after each in-place edit,
                // since the JSONObject reference itself never changes.
                item { ObjectEditor(target, "", version) { version++ } }
            }
        }
        // saving is set before launching so the button disables at once; saveSettings clears it on
        // success, on ApiError and on early return.
        Button(
            onClick = {
                saving = true
                scope.launch { saveSettings(page, api, toast, whole, { saving = it }) }
            },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            enabled = whole != null && !saving,
        ) { Text(if (saving) "Enregistrement…" else "Enregistrer") }
    }
}

/**
 * Éditeur générique : parcourt les clés de l'objet JSON et dessine le bon contrôle selon le type de valeur.
 * Le JSONObject est muté en place.
 */
@Composable
private fun ObjectEditor(json: JSONObject, parent: String, version: Int, changed: () -> Unit) {
    // Keys are snapshotted into a list on each recomposition, so controls follow the iteration
    // order the JSONObject yields.
    val keys = json.keys().asSequence().toList()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (key in keys) {
            // opt returns JSONObject.NULL for a null entry, which falls into the empty else
            // branch, so null values get no control.
            when (val value = json.opt(key)) {
                is Boolean -> SwitchRow(label(key, parent), value) { json.put(key, it); changed() }
                is Number -> NumberField(label(key, parent), value) { json.put(key, it); changed() }
                is String -> {
                    // A string is multiline when it is over 40 characters or its key contains
                    // "message", so "bundle_message" is multiline even when empty.
                    val long = value.length > 40 || key.contains("message")
                    TextValue(label(key, parent), value, long) { json.put(key, it); changed() }
                }
                is JSONObject -> Group(label(key, parent)) {
                    // The key is passed as parent so label can apply parent-specific captions; for
                    // example, "offer" under "per_day" reads "Offres".
                    ObjectEditor(value, key, version, changed)
                }
                is JSONArray -> ArrayEditor(label(key, parent), key, value, json, version, changed)
                else -> {}
            }
        }
    }
}

@Composable
private fun Group(title: String, content: @Composable () -> Unit) {
    // Draws the caption, then indents the content beside a 2 dp vertical rule in the line colour.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Text(title, color = teal, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Row {
            Spacer(Modifier.width(2.dp).background(line))
            Column(modifier = Modifier.padding(start = 10.dp, top = 4.dp)) { content() }
        }
    }
}

@Composable
private fun SwitchRow(title: String, value: Boolean, onChange: (Boolean) -> Unit) {
    // The local copy gives the switch immediate feedback. Keying remember on value resets it
    // whenever the value passed in differs.
    var on by remember(value) { mutableStateOf(value) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = on, onCheckedChange = { on = it; onChange(it) })
    }
}

@Composable
private fun NumberField(title: String, value: Number, onChange: (Number) -> Unit) {
    // A Double such as 5.0 is shown as "5", while 2.5 stays as it is. Int parsing is tried first,
    // so "12" is stored as an Int and "12,5" as 12.5. Text that does not parse, such as "-" or "",
    // stays in the field but leaves the JSON untouched. Only a value that the text does not already
    // spell (a reload, an entry removed above) replaces the text, so "12," and "2." (2.0 after 2.5)
    // keep their separator while the decimals are typed.
    var text by remember { mutableStateOf(value.toString().removeSuffix(".0")) }
    // Keyed on the double value, so an Int 5 and a Double 5.0 count as the same value and do not
    // restart the effect.
    LaunchedEffect(value.toDouble()) {
        if (text.replace(',', '.').toDoubleOrNull() != value.toDouble()) text = value.toString().removeSuffix(".0")
    }
    // Characters other than digits, '.', ',' and '-' are dropped before parsing, so pasting "12 €"
    // leaves "12".
    OutlinedTextField(
        value = text,
        onValueChange = { new ->
            text = new.filter { it.isDigit() || it == '.' || it == ',' || it == '-' }
            text.replace(',', '.').let { t -> t.toIntOrNull() ?: t.toDoubleOrNull() }?.let(onChange)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(title) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

@Composable
private fun TextValue(title: String, value: String, multiline: Boolean, onChange: (String) -> Unit) {
    // Keyed on value. After onChange writes to the JSON, the incoming value equals the text and
    // the state is kept; a different value, such as one from a reload, replaces it.
    var text by remember(value) { mutableStateOf(value) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; onChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(title) },
        singleLine = !multiline,
        minLines = if (multiline) 2 else 1,
    )
}

@Composable
private fun ArrayEditor(title: String, key: String, array: JSONArray, owner: JSONObject, version: Int, changed: () -> Unit) {
    // Items are copied out of the array for this composition, while the buttons below modify the
    // JSONArray itself.
    val items = (0 until array.length()).map { array.opt(it) }
    // Tableaux de texte : un bouton d'ajout s'affiche même lorsqu'ils sont vides
    val textList = key in setOf("variants", "messages", "accept", "counter", "final", "refuse", "after_final")
    // Only the listed text arrays get an add button when empty. Any other empty array falls
    // through to the comma-separated number field.
    if (items.isEmpty() && textList) {
        TextButton(onClick = { array.put(""); changed() }) {
            Icon(Icons.Outlined.Add, null); Spacer(Modifier.width(6.dp)); Text("$title : ajouter")
        }
        return
    }
    // A single non-numeric item sends the whole array to the per-item editor, so a mix such as [1,
    // "a"] is edited item by item.
    if (items.isNotEmpty() && items.any { it !is Number }) {
        Group(title) {
            items.forEachIndexed { index, item ->
                Row {
                    Column(modifier = Modifier.weight(1f)) {
                        when (item) {
                            is String -> TextValue((index + 1).toString(), item, true) { new -> array.put(index, new) }
                            is JSONObject -> Column(
                                modifier = Modifier.background(Color(0xFFF7F7F5), RoundedCornerShape(10.dp)).padding(8.dp),
                            ) { ObjectEditor(item, key, version, changed) }
                            is Number -> NumberField((index + 1).toString(), item) { new -> array.put(index, new) }
                            else -> Text(item.toString(), fontSize = 13.sp)
                        }
                    }
                    // Removing shifts later items down by one. changed bumps version so the list
                    // is rebuilt from the array.
                    IconButton(onClick = {
                        array.remove(index)
                        changed()
                    }) { Icon(Icons.Outlined.Remove, contentDescription = "Supprimer", tint = red) }
                }
                if (index < items.size - 1) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 4.dp),
                        color = line,
                    )
                }
            }
            // A JSONObject template is deep-copied through its JSON text, so the new entry shares
            // no nested objects with the last one. Strings start empty, and other values such as
            // numbers are reused as they are.
            TextButton(onClick = {
                // Duplique la dernière entrée comme modèle pour en ajouter une
                val template = items.last()
                array.put(
                    when (template) {
                        is JSONObject -> JSONObject(template.toString())
                        is String -> ""
                        else -> template
                    },
                )
                changed()
            }) { Icon(Icons.Outlined.Add, null); Spacer(Modifier.width(6.dp)); Text("Ajouter") }
        }
    } else {
        // Liste de nombres : une saisie séparée par des virgules
        var text by remember(version, key) { mutableStateOf(items.joinToString(", ") { it.toString().removeSuffix(".0") }) }
        // Every comma, semicolon and space splits values, so decimals need a dot. For example,
        // "1.5, 3" splits into "1.5", "" and "3"; the empty part is dropped and the key is
        // replaced with [1.5, 3]. Parts that do not parse are left out rather than blocking the
        // edit.
        OutlinedTextField(
            value = text,
            onValueChange = { new ->
                text = new
                val numbers = new.split(',', ';', ' ').mapNotNull { part ->
                    part.trim().replace(',', '.').let { it.toIntOrNull() ?: it.toDoubleOrNull() }
                }
                owner.put(key, JSONArray(numbers))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(title) },
            supportingText = { Text("Valeurs séparées par des virgules", color = muted, fontSize = 11.sp) },
            singleLine = true,
        )
    }
}

/** Envoie l'objet entier de la page (PUT) ; l'état « enregistrement » est toujours relâché. */
internal suspend fun saveSettings(page: SettingsPage, api: Api, toast: (String) -> Unit, whole: JSONObject?, setSaving: (Boolean) -> Unit) {
    try {
        // A null whole returns before any request, but finally still runs, so the saving flag is
        // cleared in that case too.
        api.put(page.path, whole ?: return)
        toast("Enregistré")
    } catch (e: ApiError) {
        // Only ApiError becomes a toast; any other exception propagates after finally has called
        // setSaving(false).
        toast(e.message ?: "Pas enregistré")
    } finally {
        setSaving(false)
    }
}
