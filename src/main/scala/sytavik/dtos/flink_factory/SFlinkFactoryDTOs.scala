/*
 * Converts the Java flink factory DTOs to and from case classes that play-json reads and writes
 * for the provisioning service. Outgoing status updates go through
 * SUpdateFlinkFactoryStatusRequest.from and its OWrites. Replies are read into the response,
 * init-config and restart case classes, and SEnumName turns the name strings they carry back into
 * the Java enums.
 */
package sytavik.dtos.flink_factory

import play.api.libs.json.{Json, OWrites, Reads}
import sytavik.dtos.flink_factory.FlinkFactoryDTOs._

import scala.jdk.CollectionConverters._

/**
 * The wire forms of the flink factory DTOs, read and written with play-json. Enum values travel
 * by name; the status log id travels as flinkFactoryStatusLogId and the comment as description.
 */
object SFlinkFactoryDTOs {

  case class SUpdateFlinkFactoryStatusRequest(subjectKey: String, status: String, reason: String,
                                              description: String, sourceType: String,
                                              sourceId: Option[String])

  object SUpdateFlinkFactoryStatusRequest {
    implicit val writes: OWrites[SUpdateFlinkFactoryStatusRequest] = Json.writes

    /**
     * Enums are sent by name(), the comment goes out as description, and a null source id becomes
     * None, which the macro-built OWrites leaves out of the JSON instead of writing null.
     */
    def from(r: UpdateFlinkFactoryStatusRequest): SUpdateFlinkFactoryStatusRequest =
      SUpdateFlinkFactoryStatusRequest(r.getSubjectKey, r.getStatus.name, r.getReason.name,
        r.getComment, r.getSourceType.name, Option(r.getSourceId))
  }

  case class SUpdateFlinkFactoryStatusResponse(flinkFactoryStatusLogId: Long, subjectKey: String,
                                               status: String, reason: String, description: String,
                                               sourceType: String, sourceId: Option[String])

  object SUpdateFlinkFactoryStatusResponse {
    implicit val reads: Reads[SUpdateFlinkFactoryStatusResponse] = Json.reads
  }

  case class SFlinkFactoryInitConfig(runningSubjectKeys: Seq[String], runningAnalyticsTopic: Seq[String])

  object SFlinkFactoryInitConfig {
    implicit val reads: Reads[SFlinkFactoryInitConfig] = Json.reads
  }

  case class SRestartFlinkStatus(restarted: Boolean, restartedSubjectKeys: Seq[String]) {
    def toRestartFlinkStatus: RestartFlinkStatus = new RestartFlinkStatus(restarted, restartedSubjectKeys.asJava)
  }

  object SRestartFlinkStatus {
    implicit val reads: Reads[SRestartFlinkStatus] = Json.reads
  }

  /**
   * Each conversion uses the enum's valueOf, which throws IllegalArgumentException when the string
   * matches no constant exactly; for example "running" fails for RUNNING.
   */
  implicit class SEnumName(val name: String) extends AnyVal {
    def toFlinkFactoryStatus: FlinkFactoryStatus = FlinkFactoryStatus.valueOf(name)

    def toFlinkFactoryUpdateReason: FlinkFactoryUpdateReason = FlinkFactoryUpdateReason.valueOf(name)

    def toSourceType: SourceType = SourceType.valueOf(name)
  }
}
