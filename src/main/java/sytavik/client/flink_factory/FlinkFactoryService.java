/*
 * Declares the asynchronous call that sends a flink factory request and yields its parsed
 * response; Guice binds it to FlinkFactoryServiceImpl.
 */
package sytavik.client.flink_factory;

import com.google.inject.ImplementedBy;

import java.util.concurrent.CompletionStage;

import sytavik.dtos.flink_factory.FlinkFactoryDTOs;

@ImplementedBy(FlinkFactoryServiceImpl.class)
public interface FlinkFactoryService {

    CompletionStage<FlinkFactoryDTOs.FlinkFactoryResponse> addOrUpdateFlinkFactoryResponse(FlinkFactoryDTOs.FlinkFactoryRequestDTO requestDTO);

}
