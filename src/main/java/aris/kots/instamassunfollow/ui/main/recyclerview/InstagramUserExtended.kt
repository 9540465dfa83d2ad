/*
 * Pairs one user summary with two mutable flags that the list adapter reads when binding and flips
 * on taps.
 */
package aris.kots.instamassunfollow.ui.main.recyclerview

import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary

class InstagramUserExtended (var instagramUserSummary: InstagramUserSummary, var unfollowed: Boolean, var isFavourite: Boolean)
