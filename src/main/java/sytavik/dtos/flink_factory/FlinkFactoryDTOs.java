/*
 * Groups the data types for managing flink factories: a create/read pair with subject key,
 * analytics topic and status, a status-change request and its reply, which adds a status record
 * id, startup settings listing running keys and topics, and an immutable restart result. Lombok
 * generates the accessors.
 */
package sytavik.dtos.flink_factory;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.Value;

/**
 * A flink factory is a subject key with its analytics topic and a status.
 */
public final class FlinkFactoryDTOs {

    /**
     * The private constructor stops instantiation, so the class only serves as a namespace for the
     * nested types.
     */
    private FlinkFactoryDTOs() {
    }

    public enum FlinkFactoryStatus { RUNNING, PAUSED, STOPPED }

    public enum FlinkFactoryUpdateReason { USER_REQUEST, MAINTENANCE, FAILURE }

    public enum SourceType { USER, SYSTEM }

    @Data
    public static class FlinkFactoryRequestDTO {
        private String subjectKey;
        private String analyticsTopic;
        private FlinkFactoryStatus status;
    }

    @Data
    public static class FlinkFactoryResponse {
        private String subjectKey;
        private String analyticsTopic;
        private FlinkFactoryStatus status;
    }

    @Data
    public static class UpdateFlinkFactoryStatusRequest {
        private String subjectKey;
        private FlinkFactoryStatus status;
        private FlinkFactoryUpdateReason reason;
        private String comment;
        private SourceType sourceType;
        private String sourceId;
    }

    @Data
    @Builder
    public static class UpdateFlinkFactoryStatusResponse {
        private Long flinkFactoryStatusId;
        private String subjectKey;
        private FlinkFactoryStatus status;
        private FlinkFactoryUpdateReason reason;
        private String comment;
        private SourceType sourceType;
        private String sourceId;
    }

    @Data
    @Builder
    public static class FlinkFactoryInitConfig {
        private List<String> runningSubjectKeys;
        private List<String> runningAnalyticsTopic;
    }

    @Value
    public static class RestartFlinkStatus {
        boolean restarted;
        List<String> restartedSubjectKeys;
    }
}
