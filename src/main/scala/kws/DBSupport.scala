package kws

import Utils._
import com.mongodb.MongoClient

/** The index in MongoDB: collections utts and ngrams of the database named by the params. */
trait DBSupport { self: Processor =>
  params("host") = Arg("127.0.0.1", "MongoDB host of the index")
  params("port") = Arg(27017, "MongoDB port of the index")
  params("db") = Arg("kws", "MongoDB database of the index")

  var conn: MongoClient = null
  var utts: RecordCollection = null
  var ngrams: RecordCollection = null

  def initdb: Unit = {
    conn = new MongoClient(params("host").s, params("port").i)
    val db = conn.getDB(params("db").s)
    utts = db.getCollection("utts")
    ngrams = db.getCollection("ngrams")
  }
}
