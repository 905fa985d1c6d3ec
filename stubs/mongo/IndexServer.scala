package mongo

import com.mongodb.{BasicDBObject, MongoClient}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

/**
 * Stands in for a MongoDB server, which is not served here: an in-memory mongo-java-server on
 * 127.0.0.1. Each file named after the port is loaded into database kws, into the collection
 * named by its base name (utts.json into utts), one JSON document a line.
 */
object IndexServer {
  def start(port: Int, files: Seq[String]): MongoServer = {
    val server = new MongoServer(new MemoryBackend)
    server.bind("127.0.0.1", port)
    val client = new MongoClient("127.0.0.1", port)
    for (fn <- files) {
      val coll = client.getDB("kws").getCollection(new java.io.File(fn).getName.replaceFirst("\\..*$", ""))
      for (line <- scala.io.Source.fromFile(fn, "UTF8").getLines if line.trim != "") coll.insert(BasicDBObject.parse(line))
    }
    client.close()
    server
  }

  def main(args: Array[String]): Unit = {
    start(args(0).toInt, args.tail)
    println("MongoDB stand-in listening on 127.0.0.1:" + args(0))
    Thread.currentThread.join()
  }
}
