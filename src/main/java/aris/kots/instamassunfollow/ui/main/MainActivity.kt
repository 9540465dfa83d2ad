/*
 * Shows a login form, then the signed-in account's profile and a list of accounts to unfollow, and
 * runs batch unfollows over that list. Most screen changes come from LiveData in MainViewModel,
 * observed in onCreate: login state, errors, the profile, the unfollower list and its loading
 * percentage. The list arrives as a fresh UnfollowersAdapter whose items carry per-row favourite
 * and unfollowed flags. The mass unfollow button reads and updates those flags in a main-thread
 * coroutine, sending each unfollow call to the IO dispatcher. Logging out clears the stored
 * credentials and the shown data.
 */
package aris.kots.instamassunfollow.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import aris.kots.instamassunfollow.R
import aris.kots.instamassunfollow.ui.bsase.BaseActivity
import aris.kots.instamassunfollow.ui.main.recyclerview.InstagramUserExtended
import aris.kots.instamassunfollow.ui.main.recyclerview.UnfollowersAdapter
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity() {

    /**
     * Created on first use; ViewModelProviders keeps one instance per activity scope, so it
     * outlives configuration changes such as rotation.
     */
    private val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    // The running mass unfollow, which holds this activity's views: it is cancelled when the activity
    // is destroyed.
    private var massUnfollowJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initAds()
        // The layout manager is set before the observers start handing adapters to the list.
        initRecyclerView()
        observeViewModel()
        clickListeners()
    }

    override fun onDestroy() {
        massUnfollowJob?.cancel()
        super.onDestroy()
    }

    private fun observeViewModel() {
        viewModel.loginRequired.observe(this, Observer { show ->
            showLoginScreen(show)
        })
        viewModel.loginLoader.observe(this, Observer { showProgressBar ->
            if (showProgressBar) loginProgressBar.visibility = View.VISIBLE
            else loginProgressBar.visibility = View.GONE
        })
        // Only a non-null message is shown; the error label is hidden again by the login button,
        // not here.
        viewModel.error.observe(this, Observer { error ->
            if (error != null) {
                loginError.visibility  = View.VISIBLE
                loginError.text = error
            }
        })
        viewModel.instagramUser.observe(this, Observer { instagramUser ->
            instagramUser?.let {
                mainUsernameTextView.text = it.username
                mainNameTextView.text = it.full_name
                mainFollowersNumberTextView.text = it.follower_count.toString()
                mainFollowingNumberTextView.text = it.following_count.toString()
                mainProfilePhoto.setImageURI(it.profile_pic_url)
            }
        })
        // Each emission builds a new adapter, so any unfollowed marks from an earlier batch are
        // dropped. Every row starts with unfollowed false and takes its favourite flag from the
        // view model by username.
        viewModel.unfollowerList.observe(this, Observer { unfollowers ->
            unfollowers?.let {
                val unfollowerList = ArrayList<InstagramUserExtended>()
                for (unfollower in it) {
                    unfollowerList.add(InstagramUserExtended(unfollower, false, viewModel.isFavourite(unfollower.username)))
                }
                unfollowersRecyclerView.adapter = UnfollowersAdapter(unfollowerList, this)
            }
        })
        // The value is a percentage: for example, 40 shows "40%" and fills the bar to 40.
        viewModel.unfollowersLoaderValue.observe(this, Observer {
            it?.let {
                unfollowersProgressTextView.text = "$it%"
                unfollowersProgressBar.progress = it
            }
        })
        // While the list loads, the mass unfollow button is hidden, so a batch cannot start on a
        // list that is still being built.
        viewModel.unfollowersLoader.observe(this, Observer { showProgressBar ->
            showProgressBar?.let {
                if (showProgressBar) {
                    unfollowersProgressTextView.visibility = View.VISIBLE
                    unfollowersProgressBar.visibility = View.VISIBLE
                    massRemoveButton.visibility = View.GONE
                } else {
                    unfollowersProgressTextView.visibility = View.GONE
                    unfollowersProgressBar.visibility = View.GONE
                    massRemoveButton.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Showing the login form also hides the progress views. Hiding the form does not bring them
     * back, because the unfollowersLoader observer controls them.
     */
    private fun showLoginScreen(show: Boolean) {
        if (show) {
            loginView.visibility = View.VISIBLE
            mainToolbar.visibility = View.GONE
            mainToolbarShadow.visibility = View.GONE
            unfollowersRecyclerView.visibility = View.GONE
            unfollowersProgressTextView.visibility = View.GONE
            unfollowersProgressBar.visibility = View.GONE
        } else {
            loginView.visibility = View.GONE
            mainToolbar.visibility = View.VISIBLE
            mainToolbarShadow.visibility = View.VISIBLE
            unfollowersRecyclerView.visibility = View.VISIBLE
        }
    }

    private fun clickListeners() {
        loginButton.setOnClickListener {
            hideSoftKeyboard()
            if (!viewModel.isNetworkAvailable()) { displayToast("No internet connection") }
            else {
                // The login form is hidden and any earlier error cleared before the fetch starts
                // with the typed credentials.
                showLoginScreen(false)
                loginError.visibility = View.GONE
                viewModel.getUnfollowers(usernameEditText.text.toString(), passwordEditText.text.toString())
            }
        }
        settingsButton.setOnClickListener {
            val popup = PopupMenu(this, settingsButton)
            popup.menuInflater.inflate(R.menu.menu_settings, popup.menu)
            popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                when (menuItem.itemId) {
                    R.id.menu_privacy_policy -> {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/insta-mass-unfollow")))
                    }
                    R.id.menu_logout -> {
                        // Logout stops the view model's running work. It then removes the stored
                        // username and password keys from the private preferences file and empties
                        // the shown profile and list.
                        viewModel.cancelJob()
                        showLoginScreen(true)
                        val sharedPref = applicationContext.getSharedPreferences("insta_mass_unfollowers", Context.MODE_PRIVATE)
                        val editor = sharedPref.edit()
                        editor.remove("username")
                        editor.remove("password")
                        editor.apply()
                        clearViewData()
                    }
                }

                true
            }
            popup.show()
        }
        massRemoveButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Mass Unfollow")
            // The positive button runs the batch; No and Cancel only close the dialog.
            builder.setMessage("Do you wish to unfollow the 20 first at once?")
            builder.setPositiveButton("Unfollow") { _, _ ->
                massUnfollow()
            }
            builder.setNegativeButton("No") { _, _ ->
            }
            builder.setNeutralButton("Cancel") { _, _ ->
            }
            builder.create().show()


        }
    }

    /**
     * Unfollows up to 20 users that are neither favourites nor already unfollowed, one at a time.
     * For example, with 30 rows of which 12 are eligible, numOfUnfollows drops to 12.
     */
    private fun massUnfollow() {
        var numOfUnfollows = 20
        val adapter: UnfollowersAdapter =  unfollowersRecyclerView.adapter as UnfollowersAdapter
        if (adapter.items.isEmpty()) {
            displayToast("There is no one left to unfollow!")
            return
        }
        var eligibleUsers = 0
        adapter.items.forEach {
            if (!it.isFavourite && !it.unfollowed) {
                eligibleUsers++
            }
        }
        if (eligibleUsers < numOfUnfollows) numOfUnfollows = eligibleUsers
        // Both guards return before the progress panel is shown, so the button stays visible.
        if (eligibleUsers == 0) {
            displayToast("There is no one left to unfollow!")
            return
        }
        showMassProgressBar(true)
        // Runs on the main thread so views can be updated between calls; only the network call
        // moves to IO.
        massUnfollowJob = GlobalScope.launch(Dispatchers.Main) {
            try {
                for (i in 1..numOfUnfollows) {
                    Log.i("UNFOLLOW!", i.toString())
                    var extendedUser: InstagramUserExtended? = null
                    // Walking the reversed list leaves the first eligible user in list order
                    for (element in adapter.items.asReversed()) {
                        if (!element.isFavourite && !element.unfollowed) {
                            extendedUser = element
                        }
                    }
                    // Null means no eligible row remains, so the batch ends early.
                    if (extendedUser == null) break

                    val result: Boolean = withContext(Dispatchers.IO) { viewModel.unfollow(extendedUser.instagramUserSummary.pk) }
                    Log.i("UNFOLLOW!", result.toString())
                    // A false result ends the batch; rows unfollowed so far keep their mark.
                    if (!result) {
                        extendedUser.unfollowed = false
                        displayToast("Try again later. You reached the limit")
                        break
                    } else {
                        // Marking the row makes the next round skip it and pick the next eligible
                        // user.
                        extendedUser.unfollowed = true
                        // With 20 unfollows, each success adds 5 and the last one reaches 100.
                        massProgressBar.progress = (100/numOfUnfollows) * i
                        massProgressTextView.text = extendedUser.instagramUserSummary.username
                        if (i == numOfUnfollows) break
                    }
                }
                // Rows are refreshed once, after the loop, so the list shows all new marks
                // together.
                adapter.notifyDataSetChanged()
                showMassProgressBar(false)
            } catch (e: Exception) {
                // A batch cancelled with the activity has no views left to update.
                if (!isActive) return@launch
                // Any other exception ends the batch the same way a refused unfollow does, keeping
                // the marks already set.
                adapter.notifyDataSetChanged()
                showMassProgressBar(false)
                displayToast("Try again later. You reached the limit")
            }
        }
    }

    private fun showMassProgressBar(show: Boolean) {
        if (show) {
            massConstraintLayout.visibility = View.VISIBLE
            massRemoveButton.visibility = View.GONE
        } else {
            massRemoveButton.visibility = View.VISIBLE
            massConstraintLayout.visibility = View.GONE
            // Resetting the bar and the name here lets the next batch start from zero.
            massProgressBar.progress = 0
            massProgressTextView.text = ""
        }
    }

    private fun initAds() {
        // Loads the banner ad with a default request.
        adView.loadAd(AdRequest.Builder().build())
    }

    private fun initRecyclerView() {
        unfollowersRecyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun hideSoftKeyboard() {
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = currentFocus

        // The window token comes from the focused view, so nothing is done when no view has focus.
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
        }
    }

    private fun clearViewData() {
        // An empty adapter makes the next mass unfollow stop at its empty-list toast. The counts
        // show a dash until new data arrives.
        unfollowersRecyclerView.adapter = UnfollowersAdapter(ArrayList(), baseContext)
        mainUsernameTextView.text = ""
        mainNameTextView.text = ""
        mainFollowersNumberTextView.text = "-"
        mainFollowingNumberTextView.text = "-"
    }
}
