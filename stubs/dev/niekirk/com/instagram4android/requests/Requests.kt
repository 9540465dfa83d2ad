// Stand-in for instagram4android's requests (see Instagram4Android.kt): each does the service's work on
// the data for the account logged in as userId.
package dev.niekirk.com.instagram4android.requests

import dev.niekirk.com.instagram4android.InstagramData
import dev.niekirk.com.instagram4android.longs
import dev.niekirk.com.instagram4android.objects
import dev.niekirk.com.instagram4android.requests.payload.InstagramFeedItem
import dev.niekirk.com.instagram4android.requests.payload.InstagramFeedResult
import dev.niekirk.com.instagram4android.requests.payload.InstagramGetMediaLikersResult
import dev.niekirk.com.instagram4android.requests.payload.InstagramGetUserFollowersResult
import dev.niekirk.com.instagram4android.requests.payload.InstagramSearchUsernameResult
import dev.niekirk.com.instagram4android.requests.payload.StatusResult

/**
 * Unlike the library's request, execute takes the data and user id instead of reaching the service
 * through the client.
 */
abstract class InstagramRequest<T> {
    abstract fun execute(data: InstagramData, userId: Long): T
}

class InstagramSearchUsernameRequest(private val username: String) : InstagramRequest<InstagramSearchUsernameResult>() {
    override fun execute(data: InstagramData, userId: Long) =
        InstagramSearchUsernameResult("ok", data.user(data.accounts().first { it.getString("username") == username }))
}

class InstagramGetUserFollowersRequest(private val pk: Long, private val maxId: String? = null) : InstagramRequest<InstagramGetUserFollowersResult>() {
    override fun execute(data: InstagramData, userId: Long): InstagramGetUserFollowersResult {
        val (users, next) = data.page(data.followers(pk).map { data.summary(it) }, maxId)
        return InstagramGetUserFollowersResult("ok", users, next)
    }
}

class InstagramGetUserFollowingRequest(private val pk: Long, private val maxId: String? = null) : InstagramRequest<InstagramGetUserFollowersResult>() {
    override fun execute(data: InstagramData, userId: Long): InstagramGetUserFollowersResult {
        val (users, next) = data.page(data.follows(pk).map { data.summary(data.account(it)) }, maxId)
        return InstagramGetUserFollowersResult("ok", users, next)
    }
}

class InstagramUnfollowRequest(private val pk: Long) : InstagramRequest<StatusResult>() {
    override fun execute(data: InstagramData, userId: Long) = StatusResult(if (data.unfollow(userId, pk)) "ok" else "fail")
}

/**
 * minTimestamp is ignored here; the library sends it to the service to limit the feed.
 */
class InstagramUserFeedRequest(private val pk: Long, private val maxId: String?, private val minTimestamp: Long) : InstagramRequest<InstagramFeedResult>() {
    override fun execute(data: InstagramData, userId: Long): InstagramFeedResult {
        val posts = data.account(pk).getJSONArray("posts").objects()
        return InstagramFeedResult("ok", data.page(posts.map { InstagramFeedItem(it.getLong("pk"), it.getJSONArray("likers").length()) }, maxId).first)
    }
}

class InstagramGetMediaLikersRequest(private val mediaPk: Long) : InstagramRequest<InstagramGetMediaLikersResult>() {
    override fun execute(data: InstagramData, userId: Long): InstagramGetMediaLikersResult {
        val post = data.accounts().flatMap { it.getJSONArray("posts").objects() }.first { it.getLong("pk") == mediaPk }
        val likers = post.getJSONArray("likers").longs().map { data.summary(data.account(it)) }
        return InstagramGetMediaLikersResult("ok", likers.size, likers)
    }
}
