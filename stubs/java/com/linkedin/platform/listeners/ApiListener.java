/*
 * Stand-in for com.linkedin.platform.listeners.ApiListener from the LinkedIn Mobile SDK.
 */
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {
    void onApiSuccess(ApiResponse apiResponse);

    void onApiError(LIApiError error);
}
