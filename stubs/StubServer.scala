/*
 * Stand-in (test scope) for the two remote services that Back end calls: the flink provisioning
 * service and the WIP settlement query API. One JDK HTTP server on the port of the setting
 * n-flink-provision-service-url, its state in memory:
 *  - flink factories by subject key, added or updated by manage/flinkFactory; updateStatus logs each
 *    update under the next id and sets the factory's status; initConfig lists the RUNNING ones.
 *  - restart only stands in for restarting Flink on other machines: it reports the RUNNING
 *    factories it knows and restarts nothing.
 *  - settlement queries are computed from the records (subjectKey, wipType, settlementTime) of the
 *    JSON file named at the start: the latest time per subject key, per subject key and WIP type,
 *    per WIP type of each given subject key, and within [fromTime, toTime] for the date range. For
 *    WIP reports the rule is: the latest time at or before toTime, whatever fromTime says.
 * Run: StubServer <settlements.json>
 */
package stubs

import java.net.{InetSocketAddress, URI}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import com.sun.net.httpserver.HttpServer
import play.api.libs.json._

import scala.collection.mutable

object StubServer {

  case class Settlement(subjectKey: String, wipType: String, settlementTime: LocalDateTime)

  private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

  def main(args: Array[String]): Unit =
    start(URI.create(_root_.util.Configurations.getString("n-flink-provision-service-url")).getPort, Paths.get(args(0)))

  def start(port: Int, settlementsFile: Path): HttpServer = {
    implicit val settlementReads: Reads[Settlement] = Json.reads
    val settlements = Json.parse(Files.readAllBytes(settlementsFile)).as[Seq[Settlement]]
    val factories = mutable.LinkedHashMap[String, JsObject]()
    var lastLogId = 0L
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)

    def route(path: String)(answer: JsValue => (Int, JsValue)): Unit = server.createContext(path, exchange => {
      val body = exchange.getRequestBody.readAllBytes()
      val (status, reply) =
        if (exchange.getRequestURI.getPath != path) (404, JsString(s"No route ${exchange.getRequestURI}"))
        else answer(if (body.isEmpty) Json.obj() else Json.parse(body))
      val bytes = (reply match {
        case JsString(text) => text
        case json => exchange.getResponseHeaders.set("Content-Type", "application/json"); json.toString
      }).getBytes(UTF_8)
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })

    def running(field: String) =
      JsArray(factories.values.filter(f => (f \ "status").asOpt[String].contains("RUNNING")).map(f => f(field)).toSeq)

    def ofSubjectKeys(request: JsValue) =
      settlements.filter(s => (request \ "subjectKeys").as[Seq[String]].contains(s.subjectKey))

    def latest(records: Seq[Settlement]): JsValue =
      records.map(_.settlementTime).maxOption.fold[JsValue](JsNull)(t => JsString(timeFormat.format(t)))

    def perWipType(records: Seq[Settlement]) = (200, Json.obj("lastSettlementTimes" ->
      records.groupBy(s => (s.subjectKey, s.wipType)).toSeq.sortBy(_._1).map { case ((subjectKey, wipType), group) =>
        Json.obj("subjectKey" -> subjectKey, "wipType" -> wipType, "lastSettlementTime" -> latest(group))
      }))

    route("/flink_provision_services/manage/flinkFactory") { request =>
      val factory = JsObject(Seq("subjectKey", "analyticsTopic", "status").map(k => k -> (request \ k).getOrElse(JsNull)))
      factories((request \ "subjectKey").as[String]) = factory
      (200, factory)
    }
    route("/flink_provision_services/api/v1/flinkFactory/updateStatus") { request =>
      val subjectKey = (request \ "subjectKey").as[String]
      factories.get(subjectKey) match {
        case None => (404, JsString(s"No flink factory for subject key $subjectKey"))
        case Some(factory) =>
          lastLogId += 1
          factories(subjectKey) = factory + ("status" -> request("status"))
          (200, request.as[JsObject] + ("flinkFactoryStatusLogId" -> JsNumber(lastLogId)))
      }
    }
    route("/flink_provision_services/api/v1/flinkFactory/initConfig") { _ =>
      (200, Json.obj("runningSubjectKeys" -> running("subjectKey"), "runningAnalyticsTopic" -> running("analyticsTopic")))
    }
    route("/flink_provision_services/api/v1/flink/restart") { _ =>
      val subjectKeys = running("subjectKey")
      (200, Json.obj("restarted" -> subjectKeys.value.nonEmpty, "restartedSubjectKeys" -> subjectKeys))
    }
    route("/api/v1/query/get_last_settlement_time") { request =>
      val subjectKey = (request \ "subjectKey").as[String]
      (200, Json.obj("subjectKey" -> subjectKey, "lastSettlementTime" -> latest(settlements.filter(_.subjectKey == subjectKey))))
    }
    route("/api/v1/query/getLastSettlementTimeForWipType") { request =>
      val (subjectKey, wipType) = ((request \ "subjectKey").as[String], (request \ "wipType").as[String])
      (200, Json.obj("subjectKey" -> subjectKey, "wipType" -> wipType, "lastSettlementTime" ->
        latest(settlements.filter(s => s.subjectKey == subjectKey && s.wipType == wipType))))
    }
    route("/api/v1/query/getLastSettlementTimeForAllWipTypes")(request => perWipType(ofSubjectKeys(request)))
    route("/api/v1/query/getLastSettlementTimesForDateRange") { request =>
      val (from, to) = ((request \ "fromTime").as[LocalDateTime], (request \ "toTime").as[LocalDateTime])
      perWipType(ofSubjectKeys(request).filter(s => !s.settlementTime.isBefore(from) && !s.settlementTime.isAfter(to)))
    }
    route("/api/v1/query/getLastSettlementTimesForWipReports") { request =>
      val to = (request \ "toTime").as[LocalDateTime]
      perWipType(ofSubjectKeys(request).filter(!_.settlementTime.isAfter(to)))
    }
    server.start()
    server
  }
}
