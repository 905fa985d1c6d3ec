package decode

import corpus.OneBest

/** A decoded stretch of a file: its start in seconds and its best path, timed from that start. */
case class DecodedSegment(start: Float, onebest: OneBest)

/** The decoding of file fn. */
case class DecoderOutput(fn: String, segments: Seq[DecodedSegment])
