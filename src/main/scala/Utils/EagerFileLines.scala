package Utils

import java.io._
import java.util.zip.GZIPInputStream

// files ending in .gz are read through a GZIPInputStream
class EagerFileLines[T](fn: String, enc: String = "UTF8", maker: String => T = { (x: String) => x.asInstanceOf[T] }) extends Iterable[T] {   
  private var cachedBufferedSource : scala.io.BufferedSource = null
  /**
   * Each call reopens the file and closes the previous iterator's source, so only the newest
   * iterator stays readable.
   */
  override def iterator = {
    if (cachedBufferedSource != null) {
      cachedBufferedSource.close // clean up before making a new one
    } 
    new Iterator[T] {
      val bufferedSource : scala.io.BufferedSource = {
        cachedBufferedSource = scala.io.Source.fromInputStream((if (fn.matches("^.*\\.gz$")) {
          new GZIPInputStream(new FileInputStream(fn))
        } else {
          new FileInputStream(fn)
        }), enc)
        cachedBufferedSource
      }
      val lines = bufferedSource.getLines
      var open = true
      def next() = maker(lines.next())
      def hasNext() = {
        val hn = open && lines.hasNext
        // The file is released only once hasNext reports the end; later calls don't read it again.
        if (!hn) {
          bufferedSource.close
          open = false
        }    
        hn
      }
    }
  }   
  /**
   * Needed when iteration stops early.
   */
  def close() = {
    if (cachedBufferedSource != null) {
      cachedBufferedSource.close
    }
  }
}
