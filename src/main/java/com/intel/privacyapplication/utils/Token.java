package com.intel.privacyapplication.utils;

public class Token {
    private String mToken;

    public Token(String token) {
        mToken = token;
    }

    /**
     * @return true, if the mToken isn't empty
     */
    public boolean isTokenValid() {
        // The token must be non-null. Only the empty string is invalid, so whitespace counts as
        // valid.
        if (mToken.compareTo("") == 0) {
            return false;
        }
        return true;
    }
}
