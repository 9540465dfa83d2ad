/*
 * Sets up Fresco image loading and the Mobile Ads SDK once at process start, before any activity
 * runs, using the AdMob app id string resource.
 */
package aris.kots.instamassunfollow.application

import android.app.Application

import aris.kots.instamassunfollow.R

import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.ads.MobileAds

class InstaApplication: Application() {

    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(this)
        MobileAds.initialize(this, getString(R.string.google_admob_app_id))
    }

}
