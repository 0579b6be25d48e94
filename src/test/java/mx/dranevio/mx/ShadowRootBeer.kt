package mx.dranevio.mx

import com.scottyab.rootbeer.RootBeer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The test phone is not rooted. RootBeer would otherwise look at the host: its PATH (and `which su`)
 * finds the host's /usr/bin/su, and MainActivity would show only the "not allowed" screen.
 * Use with @Config(shadows = [ShadowRootBeer::class], instrumentedPackages = ["com.scottyab.rootbeer"]).
 */
@Implements(RootBeer::class)
class ShadowRootBeer {
    @Implementation
    fun isRooted(): Boolean = false
}
