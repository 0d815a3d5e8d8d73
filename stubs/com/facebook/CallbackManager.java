// Stand-in for the Facebook SDK's CallbackManager (the SDK is not served here): the handle a dialog's
// callback is registered with; only the members the SDK calls.
package com.facebook;

public interface CallbackManager {

    final class Factory {
        private Factory() {
        }

        /**
         * The manager has no onActivityResult, unlike the Facebook SDK's CallbackManager.
         */
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
