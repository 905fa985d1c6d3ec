package Utils

import java.io._

class EagerStreamLines[T](fs: InputStream, enc: String = "UTF8", maker: String => T = { (x: String) => x.asInstanceOf[T] }) extends Iterable[T] {   
  override def iterator = new Iterator[T] {     
    val bufferedSource = scala.io.Source.fromInputStream(fs, enc)
    val lines = bufferedSource.getLines
    var open = true
    def next() = maker(lines.next())
    def hasNext() = {
      // The stream is closed when hasNext first reports the end, so it can be read only once.
      open && { open = lines.hasNext; if (!open) bufferedSource.close; open }
    }
  }
}
