/*
 * Posts a request DTO as JSON to a remote provisioning service and maps the JSON reply onto a
 * response DTO, returning a stage that completes once the reply arrives. The base address is read
 * from configuration on each call.
 */
package sytavik.client.flink_factory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.CompletionStage;

import sytavik.dtos.flink_factory.FlinkFactoryDTOs;

import play.libs.Json;
import play.libs.ws.WSClient;

import util.Configurations;

@Singleton
class FlinkFactoryServiceImpl implements FlinkFactoryService {

    private final WSClient wsClient;
    private static final String MANAGE_FLINK_FACTORY = "/manage/flinkFactory";

    @Inject
    public FlinkFactoryServiceImpl(WSClient wsClient) {
        this.wsClient = wsClient;
    }

    @Override
    public CompletionStage<FlinkFactoryDTOs.FlinkFactoryResponse> addOrUpdateFlinkFactoryResponse(FlinkFactoryDTOs.FlinkFactoryRequestDTO flinkFactoryRequestDTO) {
        return wsClient.url(serviceUrl() + MANAGE_FLINK_FACTORY)
                .post(Json.toJson(flinkFactoryRequestDTO))
                .thenApply(wsResponse -> new ObjectMapper().convertValue(wsResponse.asJson(), FlinkFactoryDTOs.FlinkFactoryResponse.class));
    }

    private String serviceUrl() {
        // The full URL is this base followed by /flink_provision_services/manage/flinkFactory.
        return Configurations.getString("n-flink-provision-service-url") + "/flink_provision_services";
    }
}
