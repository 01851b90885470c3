/*
 * Maps Bluetooth company ids and service UUIDs to names, built by parse from tab-separated lines.
 * Every line is validated and the first malformed or duplicate entry throws, so a registry exists
 * only for fully valid input; empty lines are skipped.
 */
package com.syvalin.analyzer.engine

import java.util.Locale

class BluetoothRegistry private constructor(private val companies: Map<Int, String>, private val services: Map<String, String>) {
  val companyCount get() = companies.size; val serviceCount get() = services.size
  fun company(id: Int) = companies[id]
  /**
   * Full UUIDs built on the Bluetooth base UUID collapse to their 16-bit part, so
   * 0000180F-0000-1000-8000-00805F9B34FB looks up 180F; any other input is looked up uppercased as
   * it is.
   */
  fun service(uuid: String): String? { val u = uuid.uppercase(Locale.ROOT); return services[if (u.matches(Regex("0000[0-9A-F]{4}-0000-1000-8000-00805F9B34FB"))) u.substring(4, 8) else u] }
  companion object {
    /**
     * Parsuje linie w formacie `identyfikator<TAB>nazwa`. Niepoprawny lub powtórzony
     * wpis przerywa parsowanie wyjątkiem.
     */
    fun parse(companyLines: List<String>, serviceLines: List<String>): BluetoothRegistry {
      require(companyLines.size <= 65535 && serviceLines.size <= 65535)
      fun fields(line: String): Pair<String, String> { val p=line.split('\t'); require(p.size==2&&p[1].isNotBlank()&&p[1].length<=240); require(p[1].none{Character.isISOControl(it)||Character.getType(it)==Character.FORMAT.toInt()}); return p[0] to p[1] }
      // A non-numeric id fails in toInt, and accepted ids run from 0 to 65534.
      val companies=mutableMapOf<Int,String>(); for (line in companyLines.filter { it.isNotEmpty() }) { val(id,name)=fields(line); val cid=id.toInt(); require(cid in 0 until 65535 && cid !in companies); companies[cid]=name }
      val services=mutableMapOf<String,String>(); for (line in serviceLines.filter { it.isNotEmpty() }) { val(key,name)=fields(line); val normalized=key.uppercase(Locale.ROOT); require(normalized.matches(Regex("[0-9A-F]{4}|[0-9A-F]{8}(?:-[0-9A-F]{4}){3}-[0-9A-F]{12}"))); require(normalized !in services); services[normalized]=name }
      return BluetoothRegistry(companies.toMap(), services.toMap())
    }
  }
}
