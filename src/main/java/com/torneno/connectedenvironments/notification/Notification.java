/*
 * Immutable description of one notification: a remote URL it is sent to, a local URL and name, the
 * acting user's username and display name, and a status. Instances can only come from the nested
 * builder, whose setters can be chained in any order and called any number of times before build()
 * copies the current values. No field is checked, so any unset field is null in the built object.
 */
package com.torneno.connectedenvironments.notification;

public final class Notification {
    private final String remoteUrl;
    private final String localUrl;
    private final String localName;
    private final String actorUsername;
    private final String actorName;
    private final Status status;

    public static Notification.Builder builder() {
        return new Notification.Builder();
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getLocalName() {
        return localName;
    }

    public String getActorUsername() {
        return actorUsername;
    }

    public String getActorName() {
        return actorName;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Copies every builder field once, so later setter calls on the same builder do not change a
     * notification that has already been built.
     */
    private Notification(Builder builder) {
        this.remoteUrl = builder.remoteUrl;
        this.localUrl = builder.localUrl;
        this.localName = builder.localName;
        this.actorUsername = builder.actorUsername;
        this.actorName = builder.actorName;
        this.status = builder.status;
    }

    /**
     * Mutable, chainable collector for the notification's fields; each setter stores its argument
     * and returns the same builder so calls can be chained.
     */
    public static final class Builder {
    
        private String remoteUrl;
        private String localUrl;
        private String localName;
        private String actorUsername;
        private String actorName;
        private Notification.Status status;
        
        /**
         * Private so that Notification.builder() is the only way to get a builder.
         */
        private Builder() {}
    
        /**
         * Can be called more than once; each call returns a new notification holding the builder's
         * values at that moment.
         */
        public Notification build() {
            return new Notification(this);
        }
    
        public Builder setRemoteUrl(String remoteUrl) {
            this.remoteUrl = remoteUrl;
            return this;
        }
    
        public Builder setLocalUrl(String localUrl) {
            this.localUrl = localUrl;
            return this;
        }
    
        public Builder setLocalName(String localName) {
            this.localName = localName;
            return this;
        }
    
        public Builder setActorUsername(String actorUsername) {
            this.actorUsername = actorUsername;
            return this;
        }
    
        public Builder setActorName(String actorName) {
            this.actorName = actorName;
            return this;
        }
    
        public Builder setStatus(Notification.Status status) {
            this.status = status;
            return this;
        }
    }

    /**
     * Lifecycle state carried by a notification: enabled, disabled or deleted.
     */
    public static enum Status {
        ENABLED, DISABLED, DELETED;
    }
}
