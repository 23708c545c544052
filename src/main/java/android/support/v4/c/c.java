package android.support.v4.c;

import android.os.Build;
import android.view.ViewGroup;

/**
 * Picks the implementation once, at class load, from the SDK level. Level 21 and up asks the
 * platform's isTransitionGroup.
 */
public final class c {
    static c_2 a_4;

    static {
        if (Build.VERSION.SDK_INT >= 21) {
            a_4 = new b();
        } else if (Build.VERSION.SDK_INT >= 18) {
            a_4 = new a();
        } else {
            a_4 = new c_2();
        }
    }

    public static boolean a(ViewGroup viewGroup) {
        return a_4.a(viewGroup);
    }

    static class b extends a {
        b() {
        }

        @Override
        public boolean a(ViewGroup viewGroup) {
            return viewGroup.isTransitionGroup();
        }
    }

    static class a extends c_2 {
        a() {
        }
    }

    static class c_2 {
        c_2() {
        }

        /**
         * Fallback: true if the tag is Boolean true, if a background is set, or if its transition name is
         * non-null.
         */
        public boolean a(ViewGroup viewGroup) {
            Boolean bool = (Boolean) viewGroup.getTag(android.support.compat.R.id.tag_transition_group);
            return ((bool == null || !bool.booleanValue()) && viewGroup.getBackground() == null && android.support.v4.view.ViewCompat.getTransitionName(viewGroup) == null) ? false : true;
        }
    }
}
