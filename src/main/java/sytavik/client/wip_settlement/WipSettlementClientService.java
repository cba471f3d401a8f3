/*
 * Declares the asynchronous client for last-settlement-time queries, with one method per query,
 * each taking a request DTO and returning a CompletionStage of the matching response DTO. Guice's
 * @ImplementedBy makes WipSettlementClientServiceImpl the default binding when no explicit one is
 * configured.
 */
package sytavik.client.wip_settlement;

import com.google.inject.ImplementedBy;

import java.util.concurrent.CompletionStage;

import sytavik.dtos.wip_settlement.WIPSettlementDTOs;

@ImplementedBy(WipSettlementClientServiceImpl.class)
public interface WipSettlementClientService {
    CompletionStage<WIPSettlementDTOs.LastSettlementTimeResponse> getLastSettlementTime(WIPSettlementDTOs.LastSettlementTimeRequest lastSettlementTimeRequest);

    CompletionStage<WIPSettlementDTOs.LastSettlementTimeByWipTypeResponse> getLastSettlementTimeForWipType(WIPSettlementDTOs.LastSettlementTimeByWipTypeRequest lastSettlementTimeByWipTypeRequest);

    CompletionStage<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesResponse> getLastSettlementTimesForWipTypesBySubjectKeys(WIPSettlementDTOs.LastSettlementTimeByAllWipTypesRequest lastSettlementTimeByAllWipTypesRequest);

    /**
     * This method and getLastSettlementTimesForWipReports share request and response types; the
     * implementation tells them apart only by the endpoint each posts to.
     */
    CompletionStage<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeResponse> getLastSettlementTimeByAllWipTypesForDateRange(WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeRequest lastSettlementTimeByAllWipTypesForDateRangeRequest);

    CompletionStage<WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeResponse> getLastSettlementTimesForWipReports(WIPSettlementDTOs.LastSettlementTimeByAllWipTypesForDateRangeRequest lastSettlementTimeByAllWipTypesForDateRangeRequest);

}
