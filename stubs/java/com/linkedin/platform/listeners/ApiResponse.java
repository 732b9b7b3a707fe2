/*
 * Stand-in for com.linkedin.platform.listeners.ApiResponse from the LinkedIn Mobile SDK: the JSON
 * body of a successful API request.
 */
package com.linkedin.platform.listeners;

import org.json.JSONObject;

public class ApiResponse {
    private final JSONObject responseData;

    public ApiResponse(JSONObject responseData) {
        this.responseData = responseData;
    }

    public JSONObject getResponseDataAsJson() {
        return responseData;
    }

    @Override
    public String toString() {
        return String.valueOf(responseData);
    }
}
