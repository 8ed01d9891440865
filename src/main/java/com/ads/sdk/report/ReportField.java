/*
 * Enumerates report field keys; JsonUtil lower-cases each name, so AD_LIST_REF is written as
 * "ad_list_ref".
 */
package com.ads.sdk.report;

/** Report keys; the JSON key is the constant's name in lower case. */
public enum ReportField {
    FILE_NAME,
    URL_PATH,
    TOTAL_FILE_SIZE,
    DOWNLOADED_SIZE,
    DATA_USAGE,
    TRY_COUNT,
    ERROR_CODE,
    REUSE,
    AD_LIST_REF,
    PROVIDER_ID,
    IMPRESSIONS,
    ITEM_ID,
    CREATIVE_ID,
    DURATION,
    ENGAGED,
    IMPRESSION_SUBTOTAL,
    TOKEN,
    CAMPAIGN_ID,
    AD_ID,
    UNIT_ID,
    FORMAT
}
