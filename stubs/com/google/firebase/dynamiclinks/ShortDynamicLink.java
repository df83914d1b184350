// Stand-in for firebase-dynamic-links (com.google.firebase.dynamiclinks), which no registry here
// serves: the link DynamicLink.Builder.buildShortDynamicLink made, and its preview link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {

    Uri getShortLink();

    Uri getPreviewLink();

    final class Suffix {
        public static final int SHORT = 2;

        private Suffix() {
        }
    }
}
