package fr.torratec.assistant

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * These helpers only read or write the state's value; a write recomposes whatever reads it.
 */
private fun getCategory(category: MutableState<String?>): String? = category.value

private fun setCategory(category: MutableState<String?>, s: String?) {
    category.value = s
}

private fun getAccount(account: MutableState<String?>): String? = account.value

private fun setAccount(account: MutableState<String?>, s: String?) {
    account.value = s
}

private fun getPlatform(platform: MutableState<String?>): String? = platform.value

private fun setPlatform(platform: MutableState<String?>, s: String?) {
    platform.value = s
}

private fun getUnreadOnly(unreadOnly: MutableState<Boolean>): Boolean = unreadOnly.value

private fun setUnreadOnly(unreadOnly: MutableState<Boolean>, z: Boolean) {
    unreadOnly.value = z
}

private fun getQuery(query: MutableState<String?>): String? = query.value

private fun setQuery(query: MutableState<String?>, s: String?) {
    query.value = s
}

private fun getOpen(open: MutableState<JSONObject?>): JSONObject? = open.value

/**
 * Internal, unlike the other accessors, so other files in the module can set or clear the open
 * conversation.
 */
internal fun setOpen(open: MutableState<JSONObject?>, jsonObject: JSONObject?) {
    open.value = jsonObject
}

private fun getData(data: MutableState<JSONObject?>): JSONObject? = data.value

private fun setData(data: MutableState<JSONObject?>, jsonObject: JSONObject?) {
    data.value = jsonObject
}

private fun getError(error: MutableState<String?>): String? = error.value

private fun setError(error: MutableState<String?>, s: String?) {
    error.value = s
}

private fun getLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun setLoading(loading: MutableState<Boolean>, z: Boolean) {
    loading.value = z
}

private fun getTick(tick: MutableState<Int>): Int = tick.value

private fun setTick(tick: MutableState<Int>, i: Int) {
    tick.value = i
}

// Closes the open conversation, bumps the tick counter and notifies the caller.
private fun markReadAndRefresh(onRead: () -> Unit, open: MutableState<JSONObject?>, tick: MutableState<Int>) {
    // The conversation is cleared and the tick bumped before onRead runs, so the callback always
    // sees no open conversation.
    setOpen(open, null)
    // Int addition wraps, so a tick of Int.MAX_VALUE becomes Int.MIN_VALUE rather than failing.
    setTick(tick, getTick(tick) + 1)
    onRead()
}

// Selecting the already selected category clears the filter.
private fun toggleCategory(key: String, category: MutableState<String?>) {
    // With "a" selected, toggling "a" gives null and toggling "b" gives "b"; from null, any key is
    // selected.
    setCategory(category, if (getCategory(category) == key) null else key)
}

// Selecting the already selected account clears the filter.
private fun toggleAccount(name: String, account: MutableState<String?>) {
    setAccount(account, if (getAccount(account) == name) null else name)
}
