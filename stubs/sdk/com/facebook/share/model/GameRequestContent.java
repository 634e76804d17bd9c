/* Stand-in for the Facebook SDK's GameRequestContent. */
package com.facebook.share.model;

public class GameRequestContent {
    /**
     * Only APP_NON_USERS here; the SDK's Filters also has APP_USERS.
     */
    public enum Filters { APP_NON_USERS }

    private String message, title;
    private Filters filters;

    public String getMessage() { return message; }
    public String getTitle() { return title; }
    public Filters getFilters() { return filters; }

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setMessage(String message) { content.message = message; return this; }
        public Builder setTitle(String title) { content.title = title; return this; }
        public Builder setFilters(Filters filters) { content.filters = filters; return this; }
        public GameRequestContent build() { return content; }
    }
}
