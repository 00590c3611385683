// Stand-in for Firebase's FirebaseOptions: the project settings that FirebaseApp.initializeApp keeps.
package com.google.firebase;

public final class FirebaseOptions {

    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String gcmSenderId;
    private final String projectId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        databaseUrl = builder.databaseUrl;
        gcmSenderId = builder.gcmSenderId;
        projectId = builder.projectId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getProjectId() {
        return projectId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String projectId;

        /** Like the real builder, an empty key is refused. */
        public Builder setApiKey(String apiKey) {
            if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("ApiKey must be set.");
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("ApplicationId must be set.");
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /**
         * Unlike the real builder, which throws IllegalStateException when no application ID was
         * set, this builds anyway and leaves the ID null.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
