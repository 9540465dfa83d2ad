/*
 * Looks up the five views of one row once, when the holder is created, so each bind reuses them
 * instead of searching the layout again; each !! throws at creation if the inflated row lacks that
 * id.
 */
package aris.kots.instamassunfollow.ui.main.recyclerview

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import aris.kots.instamassunfollow.R

import com.facebook.drawee.view.SimpleDraweeView

class UnfollowersViewHolder(view : View) : RecyclerView.ViewHolder(view) {

    val usernameTextView = view.findViewById<TextView>(R.id.usernameTextView)!!
    val nameTextView = view.findViewById<TextView>(R.id.nameTextView)!!
    val photo = view.findViewById<SimpleDraweeView>(R.id.photoSimpleDraweeView)!!
    val unfollowButton = view.findViewById<Button>(R.id.unfollowButton)!!
    val moreButton = view.findViewById<ImageView>(R.id.moreButton)!!
}
