package aris.kots.instamassunfollow

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import aris.kots.instamassunfollow.ui.main.MainActivity
import aris.kots.instamassunfollow.ui.main.recyclerview.UnfollowersAdapter
import aris.kots.instamassunfollow.ui.main.recyclerview.UnfollowersViewHolder
import dev.niekirk.com.instagram4android.longs
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts MainActivity as the launcher does, with the Android Keystore's stand-in in place. The view-model
 * factory keeps the first Application it was given in a static field, which outlives Robolectric's
 * Application of one test: it is dropped first.
 */
fun startMainActivity(): MainActivity {
    AndroidKeyStoreStandIn.install()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    // setup runs create, start, post-create, resume and visible, so the returned activity is on
    // screen.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper, where LiveData and Dispatchers.Main work land, until [done] holds (10 s at most). */
fun runUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Each round moves the main looper's clock on by 50 ms and runs what came due. The 10 ms
        // sleep gives background threads real time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

/**
 * Points the Instagram stand-in at a new data file: the account "me" (pk 1, password "secret") follows
 * the accounts 2 to following + 1, and the accounts 2 to followers + 1 follow it back.
 */
fun serviceData(followers: Int, following: Int, pageSize: Int = 50): File {
    val accounts = JSONArray()
    for (pk in 1..maxOf(followers, following) + 1) {
        // For followers = 1 and following = 2: pk 1 follows 2 and 3, pk 2 follows 1, and pk 3
        // follows no one, so user3 is the one not following back.
        val follows = if (pk == 1) (2..following + 1).toList() else if (pk <= followers + 1) listOf(1) else listOf()
        accounts.put(JSONObject().put("pk", pk).put("username", if (pk == 1) "me" else "user$pk").put("password", "secret")
            .put("full_name", "Name $pk").put("profile_pic_url", "").put("follows", JSONArray(follows)).put("posts", JSONArray()))
    }
    val file = File.createTempFile("instagram", ".json")
    file.writeText(JSONObject().put("page_size", pageSize).put("accounts", accounts).toString())
    System.setProperty("instagram.data", file.path)
    return file
}

/** The pks that account 1 follows in the stand-in's data file. */
fun following(file: File) = JSONObject(file.readText()).getJSONArray("accounts").getJSONObject(0).getJSONArray("follows").longs()

fun MainActivity.logIn(username: String, password: String) {
    usernameEditText.setText(username)
    passwordEditText.setText(password)
    loginButton.performClick()
}

fun MainActivity.rows() = (unfollowersRecyclerView.adapter as UnfollowersAdapter).items

fun MainActivity.row(position: Int) = unfollowersRecyclerView.findViewHolderForAdapterPosition(position) as UnfollowersViewHolder

/**
 * Elvis binds tighter than >, so a missing adapter counts as no rows; check throws
 * IllegalStateException when no first row shows within 10 s.
 */
fun MainActivity.waitForList() = check(runUntil { unfollowersRecyclerView.adapter?.itemCount ?: 0 > 0 && row(0).itemView.isShown })

fun disconnect(context: Context) =
    shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
