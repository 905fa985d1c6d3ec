package kws

import com.mongodb.BasicDBObject

/** A MongoDB document or query, whose fields are set as rec(k) = v. */
class Record extends BasicDBObject {
  def update(k: String, v: Any): Unit = put(k, v.asInstanceOf[AnyRef])
}

object Record {
  def apply(kv: (String, Any)*): Record = {
    val r = new Record
    kv.foreach { case (k, v) => r(k) = v }
    r
  }
}
