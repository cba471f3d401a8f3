/*
 * Wraps three HTTP calls to a flink provisioning service and returns Java CompletionStages. Each
 * method sends a request to a URL from FlinkFactoryEndPoint and accepts only status 200. It
 * validates the JSON body into a Scala DTO with Play JSON, then converts that to the Java-style
 * DTO through its builder. A non-200 status or invalid JSON fails the returned stage with the
 * matching RuntimeException subclass, carrying the response body or the validation errors. Futures
 * are mapped on the global execution context.
 */
package sytavik.client.flink_factory

import java.util.concurrent.CompletionStage

import com.google.inject.{ImplementedBy, Inject, Singleton}
import sytavik.client.flink_factory.FlinkFactoryClientService.{FlinkFactoryStatusUpdateFailed, FlinkInitConfigFailed, RestartFlinkFailed}
import sytavik.dtos.flink_factory.FlinkFactoryDTOs._
import sytavik.dtos.flink_factory.SFlinkFactoryDTOs._
import play.api.libs.json.{JsError, JsSuccess, Json}
import play.api.libs.ws.WSClient

import scala.compat.java8.FutureConverters._
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Guice injects FlinkFactoryClientServiceImpl wherever this trait is requested without an explicit
 * binding.
 */
@ImplementedBy(classOf[FlinkFactoryClientServiceImpl])
trait FlinkFactoryClientService {

  /**
   * The exception is raised inside the future's map, so callers see a failed CompletionStage
   * rather than a direct throw from this call.
   */
  @throws(classOf[FlinkFactoryClientService.FlinkFactoryStatusUpdateFailed])
  def updateFlinkFactoryStatus(requestDTO: UpdateFlinkFactoryStatusRequest): CompletionStage[UpdateFlinkFactoryStatusResponse]

  @throws(classOf[FlinkFactoryClientService.FlinkInitConfigFailed])
  def initFlinkConfig: CompletionStage[FlinkFactoryInitConfig]

  @throws(classOf[FlinkFactoryClientService.RestartFlinkFailed])
  def restartFlink: CompletionStage[RestartFlinkStatus]
}

object FlinkFactoryClientService {

  /**
   * Holds the converted Scala request so the message shows what was sent; error is either the
   * response body or the JSON validation errors.
   */
  case class FlinkFactoryStatusUpdateFailed(requestDTO:SUpdateFlinkFactoryStatusRequest,
                                            error: String)
    extends RuntimeException(s"For request $requestDTO, failed to update factory status due to $error")

  case class FlinkInitConfigFailed(error:String)
    extends RuntimeException(s"Failed to get flink init configuration due to $error")

  case class RestartFlinkFailed(error:String)
    extends RuntimeException(s"Failed to restart flink due to $error")

  /**
   * asJava wraps the Scala collections as java.util ones, which is the form the Java builder
   * takes.
   */
  def toFlinkFactoryInitConfig(sRunningFactoriesResponse: SFlinkFactoryInitConfig) = {
    import scala.collection.JavaConverters._
    FlinkFactoryInitConfig.builder()
      .runningSubjectKeys(sRunningFactoriesResponse
        .runningSubjectKeys.asJava)
      .runningAnalyticsTopic(sRunningFactoriesResponse
        .runningAnalyticsTopic.asJava)
      .build()
  }

  /**
   * Some fields are renamed on the way: flinkFactoryStatusLogId becomes flinkFactoryStatusId and
   * description becomes comment; an absent sourceId becomes null via orNull.
   */
  def toUpdateFlinkFactoryStatusResponse(sUpdateFlinkFactoryStatusResponse: SUpdateFlinkFactoryStatusResponse)
  : UpdateFlinkFactoryStatusResponse = {
    UpdateFlinkFactoryStatusResponse.builder
      .flinkFactoryStatusId(sUpdateFlinkFactoryStatusResponse.flinkFactoryStatusLogId)
      .subjectKey(sUpdateFlinkFactoryStatusResponse.subjectKey)
      .status(sUpdateFlinkFactoryStatusResponse.status.toFlinkFactoryStatus)
      .reason(sUpdateFlinkFactoryStatusResponse.reason.toFlinkFactoryUpdateReason)
      .comment(sUpdateFlinkFactoryStatusResponse.description)
      .sourceType(sUpdateFlinkFactoryStatusResponse.sourceType.toSourceType)
      .sourceId(sUpdateFlinkFactoryStatusResponse.sourceId.orNull)
      .build()
  }
}

@Singleton
class FlinkFactoryClientServiceImpl @Inject()(wsClient: WSClient, flinkFactoryEndPoint: FlinkFactoryEndPoint)
  extends FlinkFactoryClientService {

  override def updateFlinkFactoryStatus(requestDTO: UpdateFlinkFactoryStatusRequest):
  CompletionStage[UpdateFlinkFactoryStatusResponse] = {

    // The Scala form is needed for Play JSON serialisation, and the same instance is reused in the
    // failure exception.
    val sRequestDTO = SUpdateFlinkFactoryStatusRequest.from(requestDTO)

    wsClient.url(flinkFactoryEndPoint.updateFlinkFactoryStatusUrl).post(Json.toJson(sRequestDTO))
      .map(wsResponse => {
        // Only exactly 200 counts as success, so a 201 or 204 also fails, with the raw body as the
        // error text.
        if (wsResponse.status == 200) {
          wsResponse.json.validate[SUpdateFlinkFactoryStatusResponse] match {
            case s: JsSuccess[SUpdateFlinkFactoryStatusResponse] =>
              FlinkFactoryClientService.toUpdateFlinkFactoryStatusResponse(s.get)
            case e: JsError =>
              throw FlinkFactoryStatusUpdateFailed(sRequestDTO, e.errors.toString)
          }
        } else {
          throw FlinkFactoryStatusUpdateFailed(sRequestDTO, wsResponse.body)
        }
      }).toJava
  }

  override def initFlinkConfig: CompletionStage[FlinkFactoryInitConfig] = {
    // The endpoint is called with POST and an empty JSON object as the body.
    wsClient.url(flinkFactoryEndPoint.initFlinkConfigUrl).post(Json.obj())
      .map(wsResponse => {
        if (wsResponse.status == 200) {
          wsResponse.json.validate[SFlinkFactoryInitConfig] match {
            case s: JsSuccess[SFlinkFactoryInitConfig] =>
              FlinkFactoryClientService.toFlinkFactoryInitConfig(s.get)
            case e: JsError =>
              throw FlinkInitConfigFailed(e.errors.toString)
          }
        } else {
          throw FlinkInitConfigFailed(wsResponse.body)
        }
      }).toJava
  }

  override def restartFlink: CompletionStage[RestartFlinkStatus] = {
    // Unlike the other two calls, this one uses GET with no body.
    wsClient.url(flinkFactoryEndPoint.restartFlinkUrl).get().map(wsResponse => {
      if (wsResponse.status == 200) {
        wsResponse.json.validate[SRestartFlinkStatus] match {
          case s: JsSuccess[SRestartFlinkStatus] =>
            s.get.toRestartFlinkStatus
          case e: JsError =>
            throw RestartFlinkFailed(e.errors.toString())
        }
      }
      else {
        throw RestartFlinkFailed(wsResponse.body)
      }
    }).toJava

  }

}
