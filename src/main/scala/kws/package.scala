/*
 * Aliases the record collection and corpus event type for package kws, and adds readers of a
 * stored record's string, float and list fields by key.
 */
import com.mongodb.{BasicDBList, BasicDBObject, DBCollection}

package object kws {
  type RecordCollection = DBCollection
  type Event = corpus.Event

  /** Readers of a stored record's fields */
  implicit class RecordReader(o: BasicDBObject) {
    def s(k: String): String = o.getString(k)
    def f(k: String): Float = o.get(k).asInstanceOf[Number].floatValue
    def list(k: String): BasicDBList = o.get(k).asInstanceOf[BasicDBList]
  }
}
