// Stand-in for instagram4android's payloads (see Instagram4Android.kt): the fields the app reads, named
// as the service sends them.
package dev.niekirk.com.instagram4android.requests.payload

/**
 * These payloads are built through constructors here; the library fills its payloads from the
 * service's JSON.
 */
open class StatusResult(val status: String)

class InstagramLoginResult(status: String) : StatusResult(status) {
    lateinit var logged_in_user: InstagramLoggedUser
}

class InstagramLoggedUser(val username: String)

class InstagramUser(val pk: Long, val username: String, val full_name: String, val follower_count: Int,
                    var following_count: Int, val profile_pic_url: String)

/** Summaries of one account are equal, so fetched lists can be compared. */
data class InstagramUserSummary(val pk: Long, val username: String, val full_name: String, val profile_pic_url: String)

class InstagramSearchUsernameResult(status: String, val user: InstagramUser) : StatusResult(status)

class InstagramGetUserFollowersResult(status: String, val users: List<InstagramUserSummary>, val next_max_id: String?) : StatusResult(status)

class InstagramFeedItem(val pk: Long, val like_count: Int)

class InstagramFeedResult(status: String, val items: List<InstagramFeedItem>) : StatusResult(status)

class InstagramGetMediaLikersResult(status: String, val user_count: Int, val users: List<InstagramUserSummary>) : StatusResult(status)
