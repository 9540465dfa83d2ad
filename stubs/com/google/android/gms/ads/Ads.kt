// Stand-in for the ads SDK (com.google.android.gms.ads), which no registry here serves: only the
// members the app calls. It serves no ads; the banner shows a plain placeholder once a request loads.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * Sets the fixed text "Ad"; the SDK's AdView fetches and shows an ad instead.
     */
    fun loadAd(request: AdRequest) {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
        text = "Ad"
    }
}
