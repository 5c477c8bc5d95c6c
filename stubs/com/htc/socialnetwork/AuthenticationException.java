// Stand-in for the phone's social network client library (com.htc.socialnetwork): thrown when no
// account of the network is signed in on the phone.
package com.htc.socialnetwork;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
