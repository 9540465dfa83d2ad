/*
 * Shows a list of users as rows and turns taps into calls on the shared MainViewModel: unfollow by
 * pk, add or remove a favourite by username, and open the profile in the Instagram app. Each row's
 * look comes from two flags in items, isFavourite and unfollowed. The click handlers change those
 * flags in place, so a recycled or rebound row shows the same state again. The view model is
 * fetched when holders are created, which comes before any bind, so the bound listeners find it
 * set. An unfollow runs its network call on IO in a GlobalScope coroutine and applies the result
 * back on Main.
 */
package aris.kots.instamassunfollow.ui.main.recyclerview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import aris.kots.instamassunfollow.R
import aris.kots.instamassunfollow.ui.main.MainViewModel

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The adapter reads and changes items directly, through the reference the caller passed in;
 * context must be a FragmentActivity, because onCreateViewHolder casts it.
 */
class UnfollowersAdapter (val items : ArrayList<InstagramUserExtended>, private val context: Context) : RecyclerView.Adapter<UnfollowersViewHolder>() {

    private lateinit var mainViewModel: MainViewModel


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnfollowersViewHolder {
        // Scoped to the hosting activity, so this returns the same MainViewModel on every call,
        // shared with that activity; a context that is not a FragmentActivity throws
        // ClassCastException here.
        mainViewModel = ViewModelProviders.of(context as FragmentActivity).get(MainViewModel::class.java)
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params are applied.
        return UnfollowersViewHolder(LayoutInflater.from(context).inflate(R.layout.item_unfollow, parent, false))
    }

    override fun onBindViewHolder(unfollowersViewHolder: UnfollowersViewHolder, position: Int) {


        // Both branches set every property because holders are recycled, so a hidden button left
        // by a favourite row must be shown again on a non-favourite row; INVISIBLE keeps the
        // button's space, so the row layout does not shift.
        if (items.get(position).isFavourite){
            unfollowersViewHolder.unfollowButton.visibility =  View.INVISIBLE
            unfollowersViewHolder.moreButton.setImageResource(R.drawable.round_favorite_black_24)
        }else{
            unfollowersViewHolder.unfollowButton.visibility =  View.VISIBLE
            unfollowersViewHolder.moreButton.setImageResource(R.drawable.round_favorite_border_black_24)
        }



        unfollowersViewHolder.usernameTextView.text = items[position].instagramUserSummary.username
        unfollowersViewHolder.nameTextView.text = items[position].instagramUserSummary.full_name
        unfollowersViewHolder.photo.setImageURI(items[position].instagramUserSummary.profile_pic_url)

        // This rebuilds the label from the flag, so a row unfollowed earlier shows DONE on a
        // colorPrimaryDark tint after scrolling back. It also replaces the empty in-progress text
        // on a reused holder.
        if(items[position].unfollowed){
            unfollowersViewHolder.unfollowButton.text = "DONE"
            unfollowersViewHolder.unfollowButton.setTextColor(Color.parseColor("#000000"))
            unfollowersViewHolder.unfollowButton.backgroundTintList = ContextCompat.getColorStateList(context, R.color.colorPrimaryDark)
        }else{
            unfollowersViewHolder.unfollowButton.text = "Unfollow"
            unfollowersViewHolder.unfollowButton.setTextColor(Color.parseColor("#ffffff"))
            unfollowersViewHolder.unfollowButton.backgroundTintList = ContextCompat.getColorStateList(context, R.color.blue)
        }

        // The profile opens only when the Instagram app is installed; otherwise the intent is null
        // and the tap does nothing, and any exception from starting the activity is swallowed.
        unfollowersViewHolder.photo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    val intentInstagramProfile = newInstagramProfileIntent(context.packageManager, items[position].instagramUserSummary.username)


                    if (intentInstagramProfile != null) {

                        intentInstagramProfile.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intentInstagramProfile)
                    }
                } catch (e: Exception) {
                }

            }
        })

        unfollowersViewHolder.usernameTextView.setOnClickListener {
        }

        unfollowersViewHolder.unfollowButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Rows already unfollowed, or with a request in progress, ignore taps, so no second
                // request is sent.
                if(items[position].unfollowed || unfollowersViewHolder.unfollowButton.text == ""){
                    return
                }
                // Empty text marks the unfollow request as in progress
                unfollowersViewHolder.unfollowButton.text = ""
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        // The network call runs on IO. The result is applied back on Main; a request that
                        // throws, such as on a network error, counts as a failure.
                        val success = withContext(Dispatchers.IO) {
                            // Passes the user's pk; the Boolean result alone decides which label
                            // is restored below.
                            try { mainViewModel.unfollow(items.get(position).instagramUserSummary.pk) } catch (e: Exception) { false }
                        }


                        try {

                            if(success){
                                // The flag is set in items before the view is touched, so a later
                                // bind of this position shows DONE even if this holder now shows
                                // another row.
                                items.get(position).unfollowed = true
                                // The label changes only while the button still shows the
                                // in-progress empty text; if the holder was rebound meanwhile, the
                                // label that bind set is left alone.
                                if(unfollowersViewHolder.unfollowButton.text == ""){
                                    unfollowersViewHolder.unfollowButton.text = "Done"
                                    unfollowersViewHolder.unfollowButton.setTextColor(Color.parseColor("#000000"))
                                    unfollowersViewHolder.unfollowButton.backgroundTintList = ContextCompat.getColorStateList(context, R.color.colorPrimaryDark)
                                }
                            }else{
                                // A failure restores the Unfollow label, so the user can retry, under the
                                // same guard as a success.
                                items.get(position).unfollowed = false
                                if(unfollowersViewHolder.unfollowButton.text == ""){
                                    unfollowersViewHolder.unfollowButton.text = "Unfollow"
                                    unfollowersViewHolder.unfollowButton.setTextColor(Color.parseColor("#ffffff"))
                                    unfollowersViewHolder.unfollowButton.backgroundTintList = ContextCompat.getColorStateList(context, R.color.blue)
                                }
                            }

                        } catch (e: Exception) {
                        }


                    } catch (e: Exception) {
                    }
                }
            }

        })


        unfollowersViewHolder.moreButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Favourites are keyed by username in the view model, while unfollow uses pk.
                if (items[position].isFavourite){
                    mainViewModel.removeFromFavourites(items[position].instagramUserSummary.username)
                    items[position].isFavourite = false
                }else{
                    mainViewModel.addToFavourites(items[position].instagramUserSummary.username)
                    items[position].isFavourite = true
                }

                // Reapplies the same look as onBindViewHolder at once, without notifying the
                // adapter of a change.
                if (items[position].isFavourite){
                    unfollowersViewHolder.unfollowButton.visibility =  View.INVISIBLE
                    unfollowersViewHolder.moreButton.setImageResource(R.drawable.round_favorite_black_24)
                }else{
                    unfollowersViewHolder.unfollowButton.visibility =  View.VISIBLE
                    unfollowersViewHolder.moreButton.setImageResource(R.drawable.round_favorite_border_black_24)
                }

            }
        })


    }

    override fun getItemCount(): Int {
        return items.size
    }


    fun newInstagramProfileIntent(pm: PackageManager, username: String): Intent? {
        var intent = Intent(Intent.ACTION_VIEW)
        try {
            if (pm.getPackageInfo("com.instagram.android", 0) != null) {

                intent.data = Uri.parse("http://instagram.com/_u/$username")
                intent.setPackage("com.instagram.android")
                return intent
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }


        return null
    }

}
