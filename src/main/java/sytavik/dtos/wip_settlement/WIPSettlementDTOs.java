/*
 * Holds the request and reply types for last-settlement-time queries at three scopes: one subject
 * key, one key with one WIP type, and many keys over all WIP types, optionally limited to a time
 * range. The many-key replies reuse the single-type reply as their list entries.
 */
package sytavik.dtos.wip_settlement;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * Requests and replies of the WIP settlement query API.
 */
public final class WIPSettlementDTOs {

    /**
     * The private constructor stops instantiation, so the class only groups the nested types.
     */
    private WIPSettlementDTOs() {
    }

    @Data
    public static class LastSettlementTimeRequest {
        private String subjectKey;
    }

    @Data
    public static class LastSettlementTimeResponse {
        private String subjectKey;
        /**
         * LocalDateTime carries no zone or offset, so the sender and the receiver must already
         * agree on which zone the time is in.
         */
        private LocalDateTime lastSettlementTime;
    }

    @Data
    public static class LastSettlementTimeByWipTypeRequest {
        private String subjectKey;
        private String wipType;
    }

    /**
     * Also the entry of the lists below: one subject key and WIP type with its last settlement time.
     */
    @Data
    public static class LastSettlementTimeByWipTypeResponse {
        private String subjectKey;
        private String wipType;
        private LocalDateTime lastSettlementTime;
    }

    @Data
    public static class LastSettlementTimeByAllWipTypesRequest {
        /**
         * Nothing here checks whether the list is null, empty or has duplicates.
         */
        private List<String> subjectKeys;
    }

    @Data
    public static class LastSettlementTimeByAllWipTypesResponse {
        private List<LastSettlementTimeByWipTypeResponse> lastSettlementTimes;
    }

    @Data
    public static class LastSettlementTimeByAllWipTypesForDateRangeRequest {
        private List<String> subjectKeys;
        private LocalDateTime fromTime;
        private LocalDateTime toTime;
    }

    @Data
    public static class LastSettlementTimeByAllWipTypesForDateRangeResponse {
        private List<LastSettlementTimeByWipTypeResponse> lastSettlementTimes;
    }
}
