/*
 * Example host: does the Play application's part for one job and no more. It builds the application
 * with GuiceApplicationBuilder, takes the job's service from the injector, reads the job's request
 * as JSON from standard input (none for initFlinkConfig and restartFlink), calls the service, prints
 * the reply as JSON or the failure's message, and stops the application.
 * Run: RunJob <job>, where <job> is the service method's name.
 */
package example

import java.util.concurrent.{CompletionStage, ExecutionException}

import play.api.inject.guice.GuiceApplicationBuilder
import play.libs.Json
import sytavik.client.flink_factory.{FlinkFactoryClientService, FlinkFactoryService}
import sytavik.client.wip_settlement.WipSettlementClientService
import sytavik.dtos.flink_factory.FlinkFactoryDTOs._
import sytavik.dtos.wip_settlement.WIPSettlementDTOs._

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

object RunJob {

  def main(args: Array[String]): Unit = {
    val app = new GuiceApplicationBuilder().build()
    try {
      lazy val flinkFactoryService = app.injector.instanceOf[FlinkFactoryService]
      lazy val flinkFactoryClient = app.injector.instanceOf[FlinkFactoryClientService]
      lazy val wipSettlementClient = app.injector.instanceOf[WipSettlementClientService]
      def request[T](requestClass: Class[T]): T = Json.fromJson(Json.parse(System.in), requestClass)
      val reply: CompletionStage[_] = args(0) match {
        case "addOrUpdateFlinkFactoryResponse" =>
          flinkFactoryService.addOrUpdateFlinkFactoryResponse(request(classOf[FlinkFactoryRequestDTO]))
        case "updateFlinkFactoryStatus" =>
          flinkFactoryClient.updateFlinkFactoryStatus(request(classOf[UpdateFlinkFactoryStatusRequest]))
        case "initFlinkConfig" => flinkFactoryClient.initFlinkConfig
        case "restartFlink" => flinkFactoryClient.restartFlink
        case "getLastSettlementTime" =>
          wipSettlementClient.getLastSettlementTime(request(classOf[LastSettlementTimeRequest]))
        case "getLastSettlementTimeForWipType" =>
          wipSettlementClient.getLastSettlementTimeForWipType(request(classOf[LastSettlementTimeByWipTypeRequest]))
        case "getLastSettlementTimesForWipTypesBySubjectKeys" =>
          wipSettlementClient.getLastSettlementTimesForWipTypesBySubjectKeys(request(classOf[LastSettlementTimeByAllWipTypesRequest]))
        case "getLastSettlementTimeByAllWipTypesForDateRange" =>
          wipSettlementClient.getLastSettlementTimeByAllWipTypesForDateRange(request(classOf[LastSettlementTimeByAllWipTypesForDateRangeRequest]))
        case "getLastSettlementTimesForWipReports" =>
          wipSettlementClient.getLastSettlementTimesForWipReports(request(classOf[LastSettlementTimeByAllWipTypesForDateRangeRequest]))
      }
      try println(Json.stringify(Json.toJson(reply.toCompletableFuture.get)))
      catch {
        case e: ExecutionException => println(e.getCause.getMessage)
      }
    } finally Await.ready(app.stop(), 30.seconds)
  }
}
