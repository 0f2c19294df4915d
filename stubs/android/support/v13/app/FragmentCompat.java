/*
 * Passes both calls straight to the Fragment's own methods.
 */
package android.support.v13.app;

import android.app.Fragment;

/**
 * Stand-in for support-v13's FragmentCompat, which no registry serves here: the two calls that
 * MonthPagerAdapter makes, handed to android.app.Fragment.
 */
public class FragmentCompat {

    public static void setMenuVisibility(Fragment f, boolean visible) {
        f.setMenuVisibility(visible);
    }

    public static void setUserVisibleHint(Fragment f, boolean isVisibleToUser) {
        f.setUserVisibleHint(isVisibleToUser);
    }
}
