// Stand-in for the instagram4android client library and for Instagram's service behind it, which can't
// be had here: only the members the app calls. The service's accounts live in a JSON file named by the
// system property "instagram.data" (default: the sample stubs/instagram-sample.json): "page_size", and
// "accounts", each with "pk", "username", "password", "full_name", "profile_pic_url", "follows" (the pks
// it follows) and "posts" (each a "pk" with "likers", the pks that liked it). Requests read the file;
// an unfollow writes it back.
package dev.niekirk.com.instagram4android

import dev.niekirk.com.instagram4android.requests.InstagramRequest
import dev.niekirk.com.instagram4android.requests.payload.InstagramLoggedUser
import dev.niekirk.com.instagram4android.requests.payload.InstagramLoginResult
import dev.niekirk.com.instagram4android.requests.payload.InstagramUser
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class Instagram4Android private constructor(private val username: String, private val password: String) {

    /** The pk of the logged-in account, or 0 before a login. */
    private var userId = 0L

    /**
     * Does nothing here; the library's setup builds the HTTP client that its requests use.
     */
    fun setup() {}

    fun login(): InstagramLoginResult = InstagramData.use { data ->
        val account = data.accounts().firstOrNull { it.getString("username") == username && it.getString("password") == password }
            ?: return@use InstagramLoginResult("fail")
        userId = account.getLong("pk")
        InstagramLoginResult("ok").apply { logged_in_user = InstagramLoggedUser(username) }
    }

    fun <T> sendRequest(request: InstagramRequest<T>): T = InstagramData.use { request.execute(it, userId) }

    class Builder {
        private var username = ""
        private var password = ""
        fun username(username: String) = apply { this.username = username }
        fun password(password: String) = apply { this.password = password }
        fun build() = Instagram4Android(username, password)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/** The service's data, read from the file for one request and written back when the request changed it. */
class InstagramData private constructor(private val json: JSONObject) {
    private var changed = false

    fun accounts() = json.getJSONArray("accounts").objects()

    fun account(pk: Long) = accounts().first { it.getLong("pk") == pk }

    fun follows(pk: Long) = account(pk).getJSONArray("follows").longs()

    fun followers(pk: Long) = accounts().filter { pk in it.getJSONArray("follows").longs() }

    /** Removes the link from follower to followed; false when there was none. */
    fun unfollow(follower: Long, followed: Long): Boolean {
        val follows = account(follower).getJSONArray("follows")
        val index = follows.longs().indexOf(followed)
        if (index < 0) return false
        follows.remove(index)
        changed = true
        return true
    }

    /** One page of [list] from the index [maxId] (the start when null), and the next page's index. */
    fun <T> page(list: List<T>, maxId: String?): Pair<List<T>, String?> {
        // The next page id is a list index here, whereas Instagram's next_max_id is an opaque
        // cursor.
        val start = maxId?.toInt() ?: 0
        val end = minOf(start + json.getInt("page_size"), list.size)
        return list.subList(start, end) to (if (end < list.size) end.toString() else null)
    }

    fun summary(account: JSONObject) = InstagramUserSummary(account.getLong("pk"), account.getString("username"),
        account.getString("full_name"), account.getString("profile_pic_url"))

    fun user(account: JSONObject) = InstagramUser(account.getLong("pk"), account.getString("username"),
        account.getString("full_name"), followers(account.getLong("pk")).size,
        account.getJSONArray("follows").length(), account.getString("profile_pic_url"))

    companion object {
        fun <T> use(block: (InstagramData) -> T): T = synchronized(this) {
            val file = File(System.getProperty("instagram.data", "stubs/instagram-sample.json"))
            val data = InstagramData(JSONObject(file.readText()))
            block(data).also { if (data.changed) file.writeText(data.json.toString(2)) }
        }
    }
}

fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

fun JSONArray.longs() = (0 until length()).map { getLong(it) }
