package aris.kots.instamassunfollow

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import aris.kots.instamassunfollow.ui.main.MainActivity
import aris.kots.instamassunfollow.ui.main.MainViewModel
import com.facebook.drawee.backends.pipeline.Fresco
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start() = startMainActivity()

    private fun prefs(activity: MainActivity) = activity.getSharedPreferences("insta_mass_unfollowers", Context.MODE_PRIVATE)

    /**
     * Throws from waitForList if no row shows within 10 s.
     */
    private fun loggedIn() = start().apply {
        logIn("me", "secret")
        waitForList()
    }

    @Test
    fun startShowsTheLoginScreenAndTheBanner() {
        // No serviceData here: the login screen and the stub banner's "Ad" text appear without any
        // service request.
        val activity = start()
        assertTrue(Fresco.hasBeenInitialized())
        assertTrue(activity.loginView.isShown)
        assertFalse(activity.mainToolbar.isShown)
        assertFalse(activity.unfollowersRecyclerView.isShown)
        assertEquals("Ad", activity.adView.text)
    }

    @Test
    fun loginReadsEveryPageAndListsWhoDoesNotFollowBack() {
        // Following is pks 2 to 404 and followers are pks 2 to 401, read 10 at a time. That gives
        // 41 pages of following and 40 of followers, leaving user402 to user404.
        serviceData(followers = 400, following = 403, pageSize = 10)
        val activity = start()
        val loaderShown = ArrayList<Boolean>()
        ViewModelProviders.of(activity).get(MainViewModel::class.java).unfollowersLoader.observeForever { loaderShown.add(it) }
        activity.logIn("me", "secret")
        activity.waitForList()
        assertEquals(listOf("me", "Name 1", "400", "403"), listOf(activity.mainUsernameTextView, activity.mainNameTextView,
            activity.mainFollowersNumberTextView, activity.mainFollowingNumberTextView).map { it.text.toString() })
        assertEquals(setOf("user402", "user403", "user404"), activity.rows().map { it.instagramUserSummary.username }.toSet())
        // The stored password must not hold the plain text.
        assertFalse(prefs(activity).getString("password", null)!!.contains("secret"))
        // distinct keeps the first of each value, so the loader must be shown before it is hidden;
        // repeats are allowed.
        assertEquals(listOf(true, false), loaderShown.distinct())
        assertFalse(activity.unfollowersProgressBar.isShown)
        assertEquals("100%", activity.unfollowersProgressTextView.text)
    }

    @Test
    fun loginErrors() {
        val data = serviceData(followers = 1, following = 2)
        val activity = start()
        activity.logIn("me", "wrong")
        assertTrue(runUntil { activity.loginError.isShown })
        assertEquals("Wrong Username or Password!", activity.loginError.text)
        assertTrue(activity.loginView.isShown)
        assertNull(prefs(activity).getString("username", null))

        data.delete()
        activity.logIn("me", "secret")
        assertTrue(runUntil { activity.loginView.isShown && activity.loginError.text == "Something went wrong. Try again later!" })
        assertFalse(activity.loginProgressBar.isShown)

        disconnect(activity)
        activity.logIn("me", "secret")
        // This is checked right after the click with no runUntil, so the toast must appear within
        // the click itself.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.loginView.isShown)
    }

    @Test
    fun storedCredentialsLogInAtStart() {
        serviceData(followers = 1, following = 2)
        // A password stored in plain text, as earlier versions did, is asked for again.
        RuntimeEnvironment.getApplication().getSharedPreferences("insta_mass_unfollowers", Context.MODE_PRIVATE).edit()
            .putString("username", "me").putString("password", "secret").commit()
        // All three starts share the preferences. The plain password gives the login screen,
        // loggedIn stores fresh credentials, and the third start logs in by itself.
        assertTrue(start().loginView.isShown)
        loggedIn()
        val activity = start()
        assertFalse(activity.loginView.isShown)
        activity.waitForList()
        assertEquals(listOf("user3"), activity.rows().map { it.instagramUserSummary.username })
    }

    @Test
    fun unfollowOneRow() {
        val data = serviceData(followers = 0, following = 2)
        val activity = loggedIn()
        // The rows are user2 and user3. After row 0 is unfollowed, the file no longer lists its pk
        // and the following count drops from 2 to 1.
        val pk = activity.rows()[0].instagramUserSummary.pk
        activity.row(0).unfollowButton.performClick()
        assertTrue(runUntil { activity.row(0).unfollowButton.text.toString() == "Done" })
        assertFalse(pk in following(data))
        assertTrue(runUntil { activity.mainFollowingNumberTextView.text.toString() == "1" })

        // A deleted file makes the request throw, and the button returns to "Unfollow".
        data.delete()
        activity.row(1).unfollowButton.performClick()
        assertTrue(runUntil { activity.row(1).unfollowButton.text.toString() == "Unfollow" })

        disconnect(activity)
        activity.row(1).unfollowButton.performClick()
        // The text empties at once on the click, before the failure restores it.
        assertEquals("", activity.row(1).unfollowButton.text.toString())
        assertTrue(runUntil { activity.row(1).unfollowButton.text.toString() == "Unfollow" })
        assertFalse(activity.rows()[1].unfollowed)
    }

    @Test
    fun favouriteSurvivesANewLoginUntilTappedAgain() {
        serviceData(followers = 0, following = 1)
        val activity = loggedIn()
        activity.row(0).moreButton.performClick()
        // The favourite's key joins the logged-in username and the row's username.
        assertTrue(prefs(activity).getBoolean("me_user2", false))
        assertEquals(View.INVISIBLE, activity.row(0).unfollowButton.visibility)
        assertEquals(R.drawable.round_favorite_black_24, shadowOf(activity.row(0).moreButton.drawable).createdFromResId)

        // A new activity logs in from the stored credentials and must read the favourite back.
        val again = start().apply { waitForList() }
        assertTrue(again.rows()[0].isFavourite)
        assertEquals(View.INVISIBLE, again.row(0).unfollowButton.visibility)
        again.row(0).moreButton.performClick()
        assertFalse(prefs(again).getBoolean("me_user2", true))
        assertEquals(View.VISIBLE, again.row(0).unfollowButton.visibility)
    }

    private fun massUnfollow(activity: MainActivity) {
        activity.massRemoveButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // One idle runs what the confirmation posted; work on other threads still needs runUntil.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun massUnfollowTakesTheFirstTwentyThatAreNeitherFavouriteNorDone() {
        // There are 23 rows. Row 0 is favourited and row 1 is unfollowed alone, so the mass
        // unfollow takes rows 2 to 21. That makes 21 unfollowed and leaves only rows 0 and 22
        // followed in the file.
        val data = serviceData(followers = 0, following = 23)
        val activity = loggedIn()
        val rows = activity.rows()
        activity.row(0).moreButton.performClick()
        activity.row(1).unfollowButton.performClick()
        assertTrue(runUntil { rows[1].unfollowed })

        massUnfollow(activity)
        assertTrue(runUntil { rows.count { it.unfollowed } == 21 && !activity.massConstraintLayout.isShown })
        assertEquals((1..21).toList(), rows.indices.filter { rows[it].unfollowed })
        assertEquals(listOf(rows[0], rows[22]).map { it.instagramUserSummary.pk }.toSet(), following(data).toSet())
    }

    @Test
    fun massUnfollowStopsAtARefusalOrWhenNoOneIsLeft() {
        serviceData(followers = 0, following = 2)
        val activity = loggedIn()
        disconnect(activity)
        massUnfollow(activity)
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast() == "Try again later. You reached the limit" })
        assertFalse(activity.massConstraintLayout.isShown)
        assertFalse(activity.rows().any { it.unfollowed })

        // With both rows favourited no one is left, and the toast is checked right after the
        // looper idles.
        activity.row(0).moreButton.performClick()
        activity.row(1).moreButton.performClick()
        massUnfollow(activity)
        assertEquals("There is no one left to unfollow!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun photoOpensTheProfileOnlyInTheInstagramApp() {
        serviceData(followers = 0, following = 1)
        val activity = loggedIn()
        activity.row(0).photo.performClick()
        // Without the Instagram app installed, the click starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Registering the package with Robolectric's package manager makes the app visible to the
        // activity.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.instagram.android" })
        activity.row(0).photo.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("http://instagram.com/_u/user2"), intent.data)
        assertEquals("com.instagram.android", intent.`package`)
    }

    private fun chooseSetting(activity: MainActivity, position: Int) {
        activity.settingsButton.performClick()
        // Robolectric's application shadow keeps the most recent popup window, whose content is
        // the settings list.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        list.performItemClick(null, position, position.toLong())
        // runUntil with a constant true returns after one 50 ms idle round.
        runUntil { true }
    }

    @Test
    fun settingsMenuOpensThePrivacyPolicyAndLogsOut() {
        serviceData(followers = 0, following = 1)
        val activity = loggedIn()
        chooseSetting(activity, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://privacy-policy.example/insta-mass-unfollow", intent.dataString)

        // Position 1 logs out: the header resets, the list empties and the stored username goes,
        // so a new start shows the login screen.
        chooseSetting(activity, 1)
        assertTrue(activity.loginView.isShown)
        assertNull(prefs(activity).getString("username", null))
        assertEquals(listOf("", "", "-", "-"), listOf(activity.mainUsernameTextView, activity.mainNameTextView,
            activity.mainFollowersNumberTextView, activity.mainFollowingNumberTextView).map { it.text.toString() })
        assertEquals(0, activity.unfollowersRecyclerView.adapter!!.itemCount)
        assertTrue(start().loginView.isShown)
    }
}
