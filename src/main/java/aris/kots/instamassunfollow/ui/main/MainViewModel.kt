/*
 * Finds the accounts a user follows that do not follow back, and hands them to the UI through
 * LiveData along with login, progress and error state. Construction reads saved credentials and
 * starts getUnfollowers right away if a username and a decryptable password exist; otherwise it
 * sets loginRequired. getUnfollowers runs one background job that logs in, resolves the user,
 * pages through followers and then following, and posts the accounts in following that are missing
 * from followers. The shared client is assigned by that job, so unfollow depends on a login having
 * started. Credentials and favourite flags live in one private SharedPreferences file, and the
 * password is encrypted with an AES key held in the Android Keystore.
 */
package aris.kots.instamassunfollow.ui.main

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import dev.niekirk.com.instagram4android.Instagram4Android
import dev.niekirk.com.instagram4android.requests.InstagramGetMediaLikersRequest
import dev.niekirk.com.instagram4android.requests.InstagramGetUserFollowersRequest
import dev.niekirk.com.instagram4android.requests.InstagramGetUserFollowingRequest
import dev.niekirk.com.instagram4android.requests.InstagramSearchUsernameRequest
import dev.niekirk.com.instagram4android.requests.InstagramUnfollowRequest
import dev.niekirk.com.instagram4android.requests.InstagramUserFeedRequest
import dev.niekirk.com.instagram4android.requests.payload.InstagramLoginResult
import dev.niekirk.com.instagram4android.requests.payload.InstagramUser
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var applicationContext: Application = application
    /**
     * Posted once login has resolved the user. unfollow lowers its following_count in place and
     * posts it again, and the favourite keys use its username.
     */
    val instagramUser: MutableLiveData<InstagramUser> = MutableLiveData()
    val unfollowerList: MutableLiveData<ArrayList<InstagramUserSummary>> = MutableLiveData()
    /**
     * True sends the UI to the login screen. init sets it directly, and the background job posts
     * it.
     */
    val loginRequired: MutableLiveData<Boolean> = MutableLiveData()
    val loginLoader: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * unfollowersLoader shows the progress bar, and unfollowersLoaderValue posts its percentage
     * from 0 to 100 while followers and following are paged.
     */
    val unfollowersLoader: MutableLiveData<Boolean> = MutableLiveData()
    val error: MutableLiveData<String> = MutableLiveData()
    val unfollowersLoaderValue: MutableLiveData<Int> = MutableLiveData()
    /**
     * Holds the most recent getUnfollowers job. It is lateinit, so both cancel paths check
     * isInitialized before they use it.
     */
    private lateinit var job: Job
    /**
     * Assigned at the start of each getUnfollowers run. Until then, any request sent through it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var instagram: Instagram4Android

    init {
        val sharedPreferences = applicationContext.getSharedPreferences("insta_mass_unfollowers", Context.MODE_PRIVATE)
        val username = sharedPreferences.getString("username", null)
        // decryptPassword returns null when no password is stored or it cannot be decrypted, and a
        // null here falls through to the login screen.
        val password = decryptPassword(sharedPreferences.getString("password", null))

        if (username != null && password != null) {
            loginRequired.value = false
            getUnfollowers(username, password)
        } else {
            loginRequired.value = true
        }
    }

    /**
     * Runs on the IO dispatcher, so every LiveData update in it goes through postValue. Each call
     * replaces job, so cancelJob only reaches the latest run.
     */
    fun getUnfollowers(username: String, password: String) {

        job = GlobalScope.launch(Dispatchers.IO) {
            try {
                loginLoader.postValue(true)
                instagram = Instagram4Android.builder().username(username).password(password).build()
                val instagramLoginResult = withContext(Dispatchers.IO) { login(instagram) }
                // Any status other than "ok" counts as bad credentials. The return ends the
                // coroutine without going through the catch.
                if (instagramLoginResult.status != "ok") {
                    error.postValue("Wrong Username or Password!")
                    loginLoader.postValue(false)
                    loginRequired.postValue(true)
                    return@launch
                }
                // Saved only after a successful login, so credentials that fail are never stored.
                saveCredentials(username, password)

                // Searching by the logged-in username gives the full user, whose pk and
                // follower_count the paging steps need.
                val user = withContext(Dispatchers.IO) {
                    getUserFromUsername(instagramLoginResult.logged_in_user.username)
                }

                loginLoader.postValue(false)
                instagramUser.postValue(user)
                var startTime = System.currentTimeMillis()
                val followersSet = withContext(Dispatchers.IO) {
                    getFollowersFromUser(
                        user
                    )
                }
                var endTime = System.currentTimeMillis()
                Log.i("KOTS!", "Followers: " + followersSet.size + " in " + (endTime - startTime) / 1000.0 + " seconds")
                startTime = System.currentTimeMillis()
                val followingSet = withContext(Dispatchers.IO) {
                    getFollowingFromUser(
                        user
                    )
                }
                endTime = System.currentTimeMillis()
                Log.i("KOTS!", "Following: " + followingSet.size + " in " + (endTime - startTime) / 1000.0 + " seconds")

                // contains relies on the equals and hashCode of InstagramUserSummary. For example,
                // following {a, b, c} and followers {b, d} yield [a, c].
                val unfollowers = arrayListOf<InstagramUserSummary>()

                // Accounts the user follows that do not follow back
                followingSet.forEach {
                    if (!followersSet.contains(it)) {
                        unfollowers.add(it)
                        Log.i("KOTS!", "Unfollowing: " + it.username)
                    }
                }
                // The list is posted once and complete, never in parts.
                unfollowerList.postValue(unfollowers)


            } catch (exception: Exception) {
                // A cancelled job (logout) leaves the screen to its caller. Any other failure, such as a
                // network error, goes back to the login screen with a message.
                if (!isActive) return@launch
                error.postValue("Something went wrong. Try again later!")
                loginLoader.postValue(false)
                loginRequired.postValue(true)
            }
        }
    }

    /**
     * Uses setValue, so it must run on the main thread. Cancellation is cooperative: the job stops
     * at its next suspension point, and the catch then returns without posting an error.
     */
    fun cancelJob() {
        // Because the receiver is a property reference, get() reads whatever job holds at call
        // time.
        with(this::job) {
            loginLoader.value = false
            unfollowersLoader.value = true
            if (this@MainViewModel::job.isInitialized) {
                get().cancelChildren()
                get().cancel()
            }
        }
    }

    /**
     * setup has to run on the client before login.
     */
    private fun login(instagram: Instagram4Android): InstagramLoginResult {
        instagram.setup()
        return instagram.login()
    }

    /**
     * Cancels the job like cancelJob does when the ViewModel goes away, but leaves
     * unfollowersLoader unchanged.
     */
    override fun onCleared() {
        super.onCleared()
        with(this::job) {
            loginLoader.value = false
            if (this@MainViewModel::job.isInitialized) {
                get().cancelChildren()
                get().cancel()
            }
        }
    }

    private fun getUserFromUsername(username: String): InstagramUser {
        // Takes the user from a username search.
        return instagram.sendRequest(InstagramSearchUsernameRequest(username)).user
    }

    /**
     * Fetches the first page, then follows next_max_id until it is null, adding each page to a
     * set.
     */
    private fun getFollowersFromUser(user: InstagramUser): HashSet<InstagramUserSummary> {
        val followerCount = user.follower_count
        var response = instagram.sendRequest(InstagramGetUserFollowersRequest(user.pk))
        val users = HashSet<InstagramUserSummary>(response.users)
        // Only show the progress bar for larger accounts
        if (followerCount > 350) {
            unfollowersLoaderValue.postValue(0)
            unfollowersLoader.postValue(true)
        }
        while (response.next_max_id != null) {
            response = instagram.sendRequest(
                InstagramGetUserFollowersRequest(
                    user.pk,
                    response.next_max_id
                )
            )
            users.addAll(response.users)
            // With 700 followers and 350 collected, this gives 50. The cap at 99 leaves 100 for
            // getFollowingFromUser to post. If follower_count is 0, the double division gives
            // Infinity, toInt turns that into Int.MAX_VALUE, and the cap still applies.
            var percent = (100 * (users.size.toDouble() / followerCount)).toInt()
            if (percent >= 99)
                percent = 99
            unfollowersLoaderValue.postValue(percent)
        }
        return users
    }

    /**
     * Pages the same way as getFollowersFromUser. It posts no progress of its own, and when it
     * finishes it hides the bar and posts 100.
     */
    private fun getFollowingFromUser(user: InstagramUser): HashSet<InstagramUserSummary> {
        var response = instagram.sendRequest(InstagramGetUserFollowingRequest(user.pk))
        val users = HashSet<InstagramUserSummary>(response.users)
        while (response.next_max_id != null) {
            response = instagram.sendRequest(
                InstagramGetUserFollowingRequest(
                    user.pk,
                    response.next_max_id
                )
            )
            users.addAll(response.users)
        }
        unfollowersLoader.postValue(false)
        unfollowersLoaderValue.postValue(100)
        return users
    }

    /**
     * Sends a request on the calling thread. It returns false when there is no network or the
     * status is not "ok", and changes instagramUser only on success.
     */
    fun unfollow(pk: Long): Boolean {
        if (!isNetworkAvailable())
            return false

        val response = instagram.sendRequest(InstagramUnfollowRequest(pk))
        return if (response.status == "ok") {
            instagramUser.value?.let {
                it.following_count = it.following_count - 1
                instagramUser.postValue(it)
            }
            true
        } else {
            false
        }
    }

    private fun getPost(pk: Long): Boolean {
        val response = instagram.sendRequest(
            InstagramUserFeedRequest(
                pk,
                null,
                1000
            )
        )
        response.items.forEach { feedItem ->
            Log.i("KOTS!", "likes " + feedItem.pk + " --> " + feedItem.like_count)
            val responseLikes = instagram.sendRequest(InstagramGetMediaLikersRequest(feedItem.pk))
            Log.i("KOTS!", "users liked " + responseLikes.user_count)
            Log.i("KOTS!", "users liked " + responseLikes.users.size)
        }
        return true
    }

    /**
     * apply writes to disk asynchronously. The password is stored only in encrypted form.
     */
    fun saveCredentials(username: String, password: String) {
        val sharedPreferences = applicationContext.getSharedPreferences("insta_mass_unfollowers", Context.MODE_PRIVATE)
        sharedPreferences?.let { sharedPref ->
            with(sharedPref.edit()) {
                putString("username", username)
                putString("password", encryptPassword(password))
                apply()
            }
        }
    }

    // The password is stored encrypted, with an AES key that the Android Keystore keeps.
    private fun credentialsKey(): SecretKey {
        // AndroidKeyStore loads with a null parameter. An existing key under the alias is reused,
        // so passwords encrypted earlier can still be decrypted.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey("insta_mass_unfollowers", null) as SecretKey?)?.let { return it }
        // Runs only when the alias is missing and creates an AES key restricted to GCM with no
        // padding.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        keyGenerator.init(
            KeyGenParameterSpec.Builder("insta_mass_unfollowers", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private fun encryptPassword(password: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Initialising without an IV lets the cipher generate a fresh random one.
        cipher.init(Cipher.ENCRYPT_MODE, credentialsKey())
        // The stored value is the Base64 of the IV followed by the ciphertext and its tag.
        // decryptPassword expects this exact layout.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(password.toByteArray()), Base64.NO_WRAP)
    }

    // Null when no password is stored or it can't be decrypted, such as one stored in plain text by an
    // earlier version: the login screen then asks for it again.
    private fun decryptPassword(stored: String?): String? {
        stored ?: return null
        return try {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV, and 128 is the tag length in bits. For a 20-byte
            // password, the decoded value is 12 + 20 + 16 = 48 bytes.
            cipher.init(Cipher.DECRYPT_MODE, credentialsKey(), GCMParameterSpec(128, bytes, 0, 12))
            // Kotlin's String(ByteArray) and toByteArray both default to UTF-8, so the encoding
            // round-trips.
            String(cipher.doFinal(bytes, 12, bytes.size - 12))
        } catch (exception: Exception) {
            null
        }
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetworkInfo = connectivityManager!!.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    fun addToFavourites(username: String) {
        val sharedPreferences = applicationContext.getSharedPreferences("insta_mass_unfollowers", Context.MODE_PRIVATE)
        sharedPreferences?.let { sharedPref ->
            with(sharedPref.edit()) {
                // The key is "<logged-in username>_<username>", for example "alice_bob", so each
                // account keeps its own favourites. Before instagramUser is set, the prefix is
                // "null".
                putBoolean("${instagramUser.value?.username}_$username", true)
                apply()
            }
        }
    }

    fun removeFromFavourites(username: String) {
        val sharedPreferences = applicationContext.getSharedPreferences("insta_mass_unfollowers", Context.MODE_PRIVATE)
        sharedPreferences?.let { sharedPref ->
            with(sharedPref.edit()) {
                // Writes false instead of removing the key, which isFavourite reads the same way
                // as a missing key.
                putBoolean("${instagramUser.value?.username}_$username", false)
                apply()
            }
        }
    }

    fun isFavourite(username: String): Boolean {
        val sharedPreferences = applicationContext.getSharedPreferences("insta_mass_unfollowers", Context.MODE_PRIVATE)
        // Returns false for a key that was never written.
        return sharedPreferences.getBoolean("${instagramUser.value?.username}_$username", false)
    }

}
