// Stand-in for the keen.io Android client's UploadFinishedCallback: called when an event upload ends.
package io.keen.client.android;

public interface UploadFinishedCallback {
    void callback();
}
