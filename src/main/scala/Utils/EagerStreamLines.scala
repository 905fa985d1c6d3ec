package Utils

import java.io._

class EagerStreamLines[T](fs: InputStream, enc: String = "UTF8", maker: String => T = { (x: String) => x.asInstanceOf[T] }) extends Iterable[T] {   
  override def iterator = new Iterator[T] {     
    val bufferedSource = scala.io.Source.fromInputStream(fs, enc)
    val lines = bufferedSource.getLines
    def next() = {
      var ret = maker(lines.next())
      // Closes once the last line is taken, so the stream can be read only once.
      if (!hasNext) {
        bufferedSource.close
      }
      ret
    }
    def hasNext() = {
      lines.hasNext
    }
  }
}
