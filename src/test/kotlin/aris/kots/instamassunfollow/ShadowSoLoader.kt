/*
 * Replaces SoLoader's static init(Context, Int), which @JvmStatic exposes to Robolectric as a
 * static method, with a switch to test mode that ignores both arguments.
 */
package aris.kots.instamassunfollow

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no native library folder for SoLoader to read: Fresco's start runs in SoLoader's test mode. */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, flags: Int) = SoLoader.setInTestMode()
    }
}
