/*
 * Stand-in for Google App Indexing's Action (Google Play services, not served): it holds nothing.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action();
    }

    public static class Builder {

        public Builder(String type) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
