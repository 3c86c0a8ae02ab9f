/*
 * Receives a refresh outcome: an AccessToken on success, else an Error.
 */
package com.intel.identity;

public interface RefreshTokenCallback {
    void onSuccess(AccessToken accessToken);

    void onFail(com.intel.common.Error err);
}
