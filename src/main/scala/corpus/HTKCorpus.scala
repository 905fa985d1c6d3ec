package corpus

import Utils._

/** Audio files listed one a line in the train and test lists, named relative to prefix, at sample rate srate. */
class HTKCorpus(val prefix: String, val srate: Float, val train: String, val test: String) {
  def files(list: String): Seq[String] =
    if (list == null) Nil
    else {
      require(list.existe, "ERROR: no file list " + list)
      new EagerFileLines[String](list).map(_.trim).filter(_ != "").toList.map { f =>
        val fn = prefix / f
        require(fn.existe, "ERROR: " + list + " names a missing file: " + fn)
        fn
      }
    }

  lazy val testFiles = files(test)
  lazy val trainFiles = files(train)
}
