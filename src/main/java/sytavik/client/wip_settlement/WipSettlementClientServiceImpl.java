/*
 * Sends settlement-time queries over HTTP and decodes the replies. Each public method serialises
 * its request DTO with Play's Json, posts it to a fixed path under a base URL read from
 * configuration, and maps the JSON body onto the response DTO with a shared ObjectMapper. That
 * mapper is built once in the constructor with a custom LocalDateTime format, so every decoded
 * response follows the same timestamp rule. The calls are independent and need no particular
 * order.
 */
package sytavik.client.wip_settlement;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletionStage;

import sytavik.dtos.wip_settlement.WIPSettlementDTOs;

import play.libs.Json;
import play.libs.ws.WSClient;

import util.Configurations;

/**
 * A single instance means the constructor-built ObjectMapper is reused by every call instead of
 * being rebuilt per request.
 */
@Singleton
class WipSettlementClientServiceImpl implements WipSettlementClientService {

    private final WSClient wsClient;
    /**
     * Each path is appended to the configured base URL, and each public method posts to exactly
     * one of them.
     */
    private static final String GET_LAST_SETTLEMENT_TIME = "/api/v1/query/get_last_settlement_time";
    private static final String GET_LAST_SETTLEMENT_TIME_FOR_WIP_TYPE = "/api/v1/query/getLastSettlementTimeForWipType";
    private static final String GET_LAST_SETTLEMENT_TIME_FOR_ALL_WIP_TYPES = "/api/v1/query/getLastSettlementTimeForAllWipTypes";
    private static final String GET_LAST_SETTLEMENT_TIMES_FOR_DATE_RANGE = "/api/v1/query/getLastSettlementTimesForDateRange";
    private static final String GET_LAST_SETTLEMENT_TIMES_FOR_WIP_REPORTS = "/api/v1/query/getLastSettlementTimesForWipReports";
    /**
     * Used only to decode responses; outgoing bodies go through Play's Json.toJson, so the custom
     * LocalDateTime format below does not shape requests.
     */
    private final ObjectMapper objectMapper;


    @Inject
    public WipSettlementClientServiceImpl(WSClient wsClient) {
        this.wsClient = wsClient;
        // LocalDateTime values arrive as UTC timestamps with a literal 'Z' suffix
        JavaTimeModule module = new JavaTimeModule();
        // "SSS" demands exactly three fraction digits, so a timestamp with no fraction or with six
        // digits fails to parse. The 'Z' is matched as text with no offset applied, so the clock
        // value is kept unchanged.
        LocalDateTimeDeserializer localDateTimeDeserializer = new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        // Replaces the module's LocalDateTime deserializer only; other java.time types keep the
        // module's default handling.
        module.addDeserializer(LocalDateTime.class, localDateTimeDeserializer);
        this.objectMapper = new ObjectMapper()
                .registerModule(module);
    }

    @Override
    public CompletionStage<WIPSettlementDTOs.LastSettlementTimeResponse> getLastSettlementTime(WIPSettlementDTOs.LastSettlementTimeRequest lastSettlementTimeRequest) {
        // The anonymous subclass carries the full target type to convertValue.
        TypeReference<WIPSettlementDTOs.LastSettlementTimeResponse> typeRef
                = new TypeReference<WIPSettlementDTOs.LastSettlementTimeResponse>() {
        };
        // The HTTP status is never checked, so any JSON body is mapped onto the response type. A
        // body that is not JSON, or a field that does not fit, makes the returned stage complete
        // exceptionally rather than throw here.
        return wsClient.url(serviceUrl() + GET_LAST_SETTLEMENT_TIME)
                .post(Json.toJson(lastSettlementTimeRequest))
                .thenApply(response -> objectMapper.convertValue(response.asJson(), typeRef));
    }

    @Override
    public CompletionStage<WIPSettlementDTOs.LastSettlementTimeByWipTypeResponse> getLastSettlementTimeForWipType(
            WIPSettlementDTOs.LastSettlementTimeByWipTypeRequest lastSettlementTimeByWipTypeRequest) {
        TypeReference<WIPSettlementDTOs.LastSettlementTimeByWipTypeResponse> typeRef
                = new TypeReference<WIPSettlementDTOs.LastSettlementTimeByWipTypeResponse>() {
        };
        return wsClient.url(serviceUrl() + GET_LAST_SETTLEMENT_TIME_FOR_WIP_TYPE)
                .post(Json.toJson(lastSettlementTimeByWipTypeRequest))
                .thenApply(response -> objectMapper.convertValue(response.asJson(), typeRef));
    }

    @Override
    public CompletionStage<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesResponse> getLastSettlementTimesForWipTypesBySubjectKeys(
            WIPSettlementDTOs.LastSettlementTimeByAllWipTypesRequest lastSettlementTimeByAllWipTypesRequest) {
        TypeReference<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesResponse> typeRef
                = new TypeReference<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesResponse>() {
        };
        return wsClient.url(serviceUrl() + GET_LAST_SETTLEMENT_TIME_FOR_ALL_WIP_TYPES)
                .post(Json.toJson(lastSettlementTimeByAllWipTypesRequest))
                .thenApply(response -> objectMapper.convertValue(response.asJson(), typeRef));
    }

    @Override
    public CompletionStage<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeResponse> getLastSettlementTimeByAllWipTypesForDateRange(
            WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeRequest lastSettlementTimeByAllWipTypesForDateRangeRequest) {
        TypeReference<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeResponse> typeRef
                = new TypeReference<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeResponse>() {
        };
        return wsClient.url(serviceUrl() + GET_LAST_SETTLEMENT_TIMES_FOR_DATE_RANGE)
                .post(Json.toJson(lastSettlementTimeByAllWipTypesForDateRangeRequest))
                .thenApply(response -> objectMapper.convertValue(response.asJson(), typeRef));
    }

    /**
     * Same request and response types as the date-range query above, but posted to the WIP-reports
     * endpoint.
     */
    @Override
    public CompletionStage<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeResponse> getLastSettlementTimesForWipReports(
            WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeRequest lastSettlementTimeByAllWipTypesForDateRangeRequest) {
        TypeReference<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeResponse> typeRef
                = new TypeReference<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeResponse>() {
        };
        return wsClient.url(serviceUrl() + GET_LAST_SETTLEMENT_TIMES_FOR_WIP_REPORTS)
                .post(Json.toJson(lastSettlementTimeByAllWipTypesForDateRangeRequest))
                .thenApply(response -> objectMapper.convertValue(response.asJson(), typeRef));
    }

    /**
     * Looked up on every call rather than stored in a field. The value is joined directly to a
     * path that starts with '/', so a configured URL ending in '/' yields a double slash.
     */
    private String serviceUrl() {
        return Configurations.getString("n-flink-provision-service-url");
    }
}
