package fe

/** How the front end reads a corpus's audio: its sample rate, and frames of window seconds every shift seconds. */
case class FEInfo(srate: Float, window: Float = 0.025f, shift: Float = 0.01f, filters: Int = 26, ceps: Int = 13)

/** Audio of file fn from start seconds on. */
case class Chunk(fn: String, start: Float, samples: Array[Float])

/** Frames of features of file fn from start seconds on; labels name the dimensions where they have names. */
case class Feats(fn: String, start: Float, frames: Array[Array[Float]], labels: Seq[String] = Nil)
