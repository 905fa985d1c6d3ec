import scala.collection.mutable.{ArrayBuffer,Map}

package object decode 
{
  /**
    * Groups the events in the onebest lists stored in trans by type.
    * Currently only words and phones are extracted.
  */
  def layerTranscript(trans:Iterable[DecoderOutput]) = 
  {
    val ret = Map[String,Map[String,ArrayBuffer[corpus.Event]]]()
    /**
      * Adds start as an offset to every event
      *
      * @return nothing, destructively updates ev
    */
    def adjustTimes(ev:corpus.Event, start:Float): Unit = 
    {
      ev.start = start + ev.start
      ev.end = start + ev.end
    }
    trans.foreach(f => {
      // Fresh buffers for each file, so each file's words and phones are collected separately.
      val sevents = Map[String,(Function1[corpus.Arc,Boolean],ArrayBuffer[corpus.Event])]("words"->(corpus.wordsOnly,new ArrayBuffer[corpus.Event]()), "phones"->(corpus.phonesOnly,new ArrayBuffer[corpus.Event]()))
      f.segments.foreach(seg => {
        // only the events of this segment are shifted by its start time
        sevents.filter(t => t != null && t._2 != null).foreach(t => {val (fn,events) = t._2; val segEvents = seg.onebest.events(fn); segEvents.foreach(ev => events += ev); segEvents.foreach(adjustTimes(_,seg.start))})
      })
      // Keyed by file name with its last extension removed, e.g. "dir/utt1.wav" becomes "utt1"; a
      // later file with the same base name replaces the earlier entry.
      ret += (Utils.s2f(f.fn).getName().replaceFirst("\\.[^.]*$","") -> sevents.map(t => {val (s,(fn,events)) = t; s->events}))
    })
    ret
  }
}
