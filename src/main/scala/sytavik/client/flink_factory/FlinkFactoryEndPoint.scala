/*
 * Builds three endpoint URLs from one configured base URL plus a fixed path prefix, computing each
 * once when the singleton is constructed.
 */
package sytavik.client.flink_factory

import com.google.inject.{Inject, Singleton}
import com.typesafe.config.Config

@Singleton
class FlinkFactoryEndPoint @Inject()(config: Config) {

  /**
   * Although lazy, this is forced during construction by the vals below.
   */
  lazy val serviceUrl: String = config.getString("n-flink-provision-service-url") + "/flink_provision_services"
  val updateFlinkFactoryStatusUrl = s"$serviceUrl/api/v1/flinkFactory/updateStatus"
  val initFlinkConfigUrl = s"$serviceUrl/api/v1/flinkFactory/initConfig"
  val restartFlinkUrl = s"$serviceUrl/api/v1/flink/restart"
}
