package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon IAP's user data answer (not served here): whether the store serves this user.
 */
public final class UserDataResponse {
    /**
     * Only SUCCESSFUL and FAILED in this stub; Amazon's enum also has NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;

    public UserDataResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
