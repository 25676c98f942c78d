// Stand-in for Google Play services (not on this machine): a circular fence as the app builds it.
package com.google.android.gms.location;

public interface Geofence {
    long NEVER_EXPIRE = -1L;
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    final class Builder {
        private final Circle circle = new Circle();

        public Builder setRequestId(String requestId) {
            circle.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            circle.latitude = latitude;
            circle.longitude = longitude;
            circle.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            circle.expiration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            circle.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * build() checks nothing here, unlike Play services, which throws IllegalArgumentException
         * when the request id, region or transition types were never set.
         */
        public Geofence build() {
            return circle;
        }
    }

    final class Circle implements Geofence {
        String requestId;
        double latitude;
        double longitude;
        float radius;
        long expiration;
        int transitionTypes;

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
