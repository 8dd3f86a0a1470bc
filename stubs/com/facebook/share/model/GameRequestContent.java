// Stand-in for Facebook's game request content.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    /**
     * Only two action types here; Facebook's enum also has TURN.
     */
    public enum ActionType {
        SEND, ASKFOR
    }

    private final String message;
    private final ArrayList<String> recipients;
    private final ActionType actionType;
    private final String objectId;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        recipients = builder.recipients;
        actionType = builder.actionType;
        objectId = builder.objectId;
    }

    public String getMessage() {
        return message;
    }

    /** The chosen recipients; empty when the user picks them in the dialog. */
    public ArrayList<String> getRecipients() {
        return recipients;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getObjectId() {
        return objectId;
    }

    public static final class Builder {
        private String message;
        /**
         * Starts empty, so getRecipients never gives null here; in Facebook's builder an unset
         * recipient list stays null.
         */
        private ArrayList<String> recipients = new ArrayList<>();
        private ActionType actionType;
        private String objectId;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients == null ? new ArrayList<>() : new ArrayList<>(recipients);
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setObjectId(String objectId) {
            this.objectId = objectId;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
