// Stand-in for the Facebook SDK's GameRequestContent (the SDK is not served here): what a game request
// dialog sends; only the members the SDK calls.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private final String title;
    private final String message;
    private final ActionType actionType;
    private final List<String> recipients;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        actionType = builder.actionType;
        recipients = builder.recipients;
        filters = builder.filters;
    }

    /**
     * Only INVITE here, where the Facebook SDK's ActionType also has SEND, ASKFOR and TURN.
     */
    public enum ActionType {
        INVITE
    }

    public enum Filters {
        APP_USERS,
        APP_NON_USERS
    }

    public static final class Builder {
        private String title;
        private String message;
        private ActionType actionType;
        private List<String> recipients;
        private Filters filters;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
