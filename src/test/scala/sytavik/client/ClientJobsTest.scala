/*
 * Runs each client job end to end: one StubServer, on a port the OS picks, serves a temporary
 * settlements file, and one Play application configured against it supplies the services. The
 * PER_CLASS lifecycle lets the non-static start and stop share the server and app across all
 * tests, so the stub's factory map is shared too. Each test therefore adds factories under its own
 * subject keys. Checks that other tests' factories could affect use membership instead of
 * equality, since JUnit fixes no test order.
 */
package sytavik.client

import java.nio.file.Files
import java.time.LocalDateTime

import com.sun.net.httpserver.HttpServer
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import play.api.Application
import play.api.inject.guice.GuiceApplicationBuilder
import play.libs.Json
import stubs.StubServer
import sytavik.client.flink_factory.FlinkFactoryClientService.FlinkFactoryStatusUpdateFailed
import sytavik.client.flink_factory.{FlinkFactoryClientService, FlinkFactoryService}
import sytavik.client.wip_settlement.WipSettlementClientService
import sytavik.dtos.flink_factory.FlinkFactoryDTOs._
import sytavik.dtos.wip_settlement.WIPSettlementDTOs._

import java.util.concurrent.{CompletionStage, ExecutionException}
import scala.jdk.CollectionConverters._

/** Each job through the services that a Play application's injector creates, against stubs/. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientJobsTest {

  private var server: HttpServer = _
  private var app: Application = _
  /**
   * Lazy so the injector is first reached inside a test, after start has assigned app; a strict
   * val would read app while it is still null during construction.
   */
  private lazy val factories = app.injector.instanceOf[FlinkFactoryService]
  private lazy val flinkClient = app.injector.instanceOf[FlinkFactoryClientService]
  private lazy val wipClient = app.injector.instanceOf[WipSettlementClientService]

  @BeforeAll def start(): Unit = {
    val settlements = Files.createTempFile("settlements", ".json")
    // These four records give the expectations below: A has LABOR on 03-01 and 03-20 and EXPENSE
    // on 02-10, and B has LABOR on 03-05.
    Files.writeString(settlements,
      """[{"subjectKey": "A", "wipType": "LABOR", "settlementTime": "2026-03-01T10:00:00"},
        | {"subjectKey": "A", "wipType": "LABOR", "settlementTime": "2026-03-20T08:30:00"},
        | {"subjectKey": "A", "wipType": "EXPENSE", "settlementTime": "2026-02-10T00:00:00"},
        | {"subjectKey": "B", "wipType": "LABOR", "settlementTime": "2026-03-05T12:00:00"}]""".stripMargin)
    server = StubServer.start(0, settlements)
    // The property names the actually bound port; invalidating the config caches makes the
    // application built next load it, not a configuration cached earlier.
    System.setProperty("n-flink-provision-service-url", s"http://localhost:${server.getAddress.getPort}")
    ConfigFactory.invalidateCaches()
    app = new GuiceApplicationBuilder().build()
  }

  @AfterAll def stop(): Unit = {
    app.stop()
    server.stop(0)
  }

  private def request[T](json: String, requestClass: Class[T]): T = Json.fromJson(Json.parse(json), requestClass)

  /**
   * Blocks for the result; a failed stage surfaces as ExecutionException with the service's
   * exception as its cause.
   */
  private def await[T](stage: CompletionStage[T]): T = stage.toCompletableFuture.get

  private def addFactory(subjectKey: String, status: String) = await(factories.addOrUpdateFlinkFactoryResponse(request(
    s"""{"subjectKey": "$subjectKey", "analyticsTopic": "$subjectKey-topic", "status": "$status"}""",
    classOf[FlinkFactoryRequestDTO])))

  /**
   * Returns the stage unawaited so the failure test can catch the wrapped exception itself.
   */
  private def updateStatus(subjectKey: String) = flinkClient.updateFlinkFactoryStatus(request(
    s"""{"subjectKey": "$subjectKey", "status": "RUNNING", "reason": "MAINTENANCE", "comment": "done",
       | "sourceType": "SYSTEM", "sourceId": "job-1"}""".stripMargin, classOf[UpdateFlinkFactoryStatusRequest]))

  private def at(time: String) = LocalDateTime.parse(time)

  /**
   * Flattens a reply to subjectKey/wipType -> time in reply order; the stub sorts groups by
   * subject key, then WIP type, so lists compare exactly.
   */
  private def entries(list: java.util.List[LastSettlementTimeByWipTypeResponse]) =
    list.asScala.map(e => s"${e.getSubjectKey}/${e.getWipType}" -> e.getLastSettlementTime).toList

  /**
   * Covers A and B from 03-02 to 03-10 for both range tests.
   */
  private val rangeRequest = """{"subjectKeys": ["A", "B"], "fromTime": "2026-03-02T00:00:00", "toTime": "2026-03-10T00:00:00"}"""

  @Test def addOrUpdateFlinkFactory(): Unit = {
    addFactory("F1", "STOPPED")
    // The stub keeps one factory per subject key, so this call replaces the STOPPED entry.
    val updated = addFactory("F1", "PAUSED")
    assertEquals(("F1", "F1-topic", FlinkFactoryStatus.PAUSED), (updated.getSubjectKey, updated.getAnalyticsTopic, updated.getStatus))
  }

  @Test def updateFlinkFactoryStatus(): Unit = {
    addFactory("F2", "STOPPED")
    val first = await(updateStatus("F2"))
    // The stub raises its log counter once per successful update, and these two calls run back to
    // back, so their ids differ by exactly one.
    val second = await(updateStatus("F2"))
    assertEquals(first.getFlinkFactoryStatusId + 1, second.getFlinkFactoryStatusId)
    assertEquals(List("F2", FlinkFactoryStatus.RUNNING, FlinkFactoryUpdateReason.MAINTENANCE, "done", SourceType.SYSTEM, "job-1"),
      List(second.getSubjectKey, second.getStatus, second.getReason, second.getComment, second.getSourceType, second.getSourceId))
  }

  @Test def updateStatusOfUnknownFactoryFails(): Unit = {
    // The stub answers 404, with its message as plain text, for a subject key it has never stored.
    val failure = assertThrows(classOf[ExecutionException], () => await(updateStatus("nobody"))).getCause
    assertTrue(failure.isInstanceOf[FlinkFactoryStatusUpdateFailed], failure.toString)
    assertTrue(failure.getMessage.contains("No flink factory for subject key nobody"), failure.getMessage)
  }

  @Test def initFlinkConfig(): Unit = {
    addFactory("F3", "RUNNING")
    addFactory("F4", "STOPPED")
    val config = await(flinkClient.initFlinkConfig)
    // F3 is RUNNING and F4 is STOPPED; other tests may already have added RUNNING factories, so
    // only membership is checked.
    assertTrue(config.getRunningSubjectKeys.contains("F3") && !config.getRunningSubjectKeys.contains("F4"))
    assertTrue(config.getRunningAnalyticsTopic.contains("F3-topic") && !config.getRunningAnalyticsTopic.contains("F4-topic"))
  }

  @Test def restartFlink(): Unit = {
    addFactory("F5", "RUNNING")
    val status = await(flinkClient.restartFlink)
    // The stub sets restarted whenever any factory is RUNNING, which F5 guarantees here.
    assertTrue(status.isRestarted && status.getRestartedSubjectKeys.contains("F5"))
  }

  @Test def getLastSettlementTime(): Unit = {
    val reply = await(wipClient.getLastSettlementTime(request("""{"subjectKey": "A"}""", classOf[LastSettlementTimeRequest])))
    // Of A's three records, the latest is LABOR 03-20 08:30.
    assertEquals(("A", at("2026-03-20T08:30:00")), (reply.getSubjectKey, reply.getLastSettlementTime))
  }

  @Test def getLastSettlementTimeForWipType(): Unit = {
    val reply = await(wipClient.getLastSettlementTimeForWipType(
      request("""{"subjectKey": "A", "wipType": "EXPENSE"}""", classOf[LastSettlementTimeByWipTypeRequest])))
    assertEquals(at("2026-02-10T00:00:00"), reply.getLastSettlementTime)
  }

  @Test def getLastSettlementTimesForWipTypesBySubjectKeys(): Unit = {
    val reply = await(wipClient.getLastSettlementTimesForWipTypesBySubjectKeys(
      request("""{"subjectKeys": ["A"]}""", classOf[LastSettlementTimeByAllWipTypesRequest])))
    // Grouped per WIP type of A: EXPENSE has 02-10, and LABOR has the later of 03-01 and 03-20.
    assertEquals(List("A/EXPENSE" -> at("2026-02-10T00:00:00"), "A/LABOR" -> at("2026-03-20T08:30:00")),
      entries(reply.getLastSettlementTimes))
  }

  // The date-range and the reports calls take the same request: on the same records they must differ.
  @Test def getLastSettlementTimeByAllWipTypesForDateRange(): Unit = {
    val reply = await(wipClient.getLastSettlementTimeByAllWipTypesForDateRange(
      request(rangeRequest, classOf[LastSettlementTimeByAllWipTypesForDateRangeRequest])))
    // Only B's 03-05 lies within 03-02..03-10; A's 03-01, 03-20 and 02-10 fall outside, so A gets
    // no entry.
    assertEquals(List("B/LABOR" -> at("2026-03-05T12:00:00")), entries(reply.getLastSettlementTimes))
  }

  @Test def getLastSettlementTimesForWipReports(): Unit = {
    val reply = await(wipClient.getLastSettlementTimesForWipReports(
      request(rangeRequest, classOf[LastSettlementTimeByAllWipTypesForDateRangeRequest])))
    // fromTime is ignored: every record at or before 03-10 counts, so A/LABOR keeps 03-01 and
    // drops 03-20, and A/EXPENSE appears.
    assertEquals(List("A/EXPENSE" -> at("2026-02-10T00:00:00"), "A/LABOR" -> at("2026-03-01T10:00:00"),
      "B/LABOR" -> at("2026-03-05T12:00:00")), entries(reply.getLastSettlementTimes))
  }
}
