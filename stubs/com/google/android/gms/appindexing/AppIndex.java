/*
 * Stand-in for Google's App Indexing API (Google Play services, not served): the view actions that
 * the activities start and end are sent nowhere.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    /**
     * A plain Object; the library's AppIndex.API is an Api instance.
     */
    public static final Object API = new Object();

    public static final class AppIndexApi {

        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
