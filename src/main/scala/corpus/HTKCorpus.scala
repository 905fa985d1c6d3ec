package corpus

import Utils._

/**
 * Audio files at sample rate srate, listed one a line in the test list and named relative to
 * prefix; train names the training list, which decoding doesn't read.
 */
class HTKCorpus(val prefix: String, val srate: Float, val train: String, val test: String) {
  lazy val testFiles: Seq[String] = {
    require(test.existe, "ERROR: no file list " + test)
    new EagerFileLines[String](test).map(_.trim).filter(_ != "").toList.map { f =>
      val fn = prefix / f
      require(fn.existe, "ERROR: " + test + " names a missing file: " + fn)
      fn
    }
  }
}
