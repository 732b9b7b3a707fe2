/*
 * Stand-in for com.linkedin.platform.AccessToken from the LinkedIn Mobile SDK. The project only
 * passes it from the session back to LISessionManager.init; nothing here creates one.
 */
package com.linkedin.platform;

public class AccessToken {
}
