/*
 * Collects action names as string constants, grouped by subject: configuration, database, surveys,
 * payloads and campaigns. As interface fields they are implicitly public, static and final, so
 * package classes can reference them directly.
 */
package tech.velridex.sdk;

interface PushActions {

    String CONFIG_WAKEUP = "WAKE_UP";
    String CONFIG_UPDATED = "CONFIG_UPDATED";

    String DATABASE_REFRESH = "DATABASE_REFRESH";

    String SURVEY_CREATED = "SURVEY_CREATED";
    String SURVEY_EDITED = "SURVEY_EDITED";
    String SURVEY_DELETED = "SURVEY_DELETED";
    String SURVEY_STARTED = "SURVEY_STARTED";

    String PAYLOAD_CREATED = "PAYLOAD_CREATED";
    String PAYLOAD_EDITED = "PAYLOAD_EDITED";
    String PAYLOAD_DELETED = "PAYLOAD_DELETED";
    String PAYLOAD_STARTED = "PAYLOAD_STARTED";

    String CAMPAIGN_ALARM = "CAMPAIGN_ALARM";
    String CAMPAIGN_CREATED = "CAMPAIGN_CREATED";
    String CAMPAIGN_EDITED = "CAMPAIGN_EDITED";
    String CAMPAIGN_DELETED = "CAMPAIGN_DELETED";
    String CAMPAIGN_STARTED = "CAMPAIGN_STARTED";

}
