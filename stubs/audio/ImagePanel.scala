package audio

import java.awt.{Color, Graphics}
import java.net.URL
import javax.imageio.ImageIO
import javax.swing.JPanel

/**
 * Stands in for the outside audio library's image panel: shows the image at a URL, scaled to fit,
 * or its alternative text where there is no image.
 */
class ImagePanel(private var url: URL, private var text: String) extends JPanel {
  private var image = load(url)

  // an image that cannot be read is no image
  private def load(u: URL) = if (u == null) null else try ImageIO.read(u) catch { case _: java.io.IOException => null }

  def getImage: URL = url
  def setImage(u: URL): Unit = { url = u; image = load(u); repaint() }
  def getText: String = text
  def setText(t: String): Unit = { text = t; repaint() }

  override def paintComponent(g: Graphics): Unit = {
    super.paintComponent(g)
    if (image != null) {
      val scale = math.min(getWidth.toDouble / image.getWidth, getHeight.toDouble / image.getHeight)
      val (w, h) = ((image.getWidth * scale).toInt, (image.getHeight * scale).toInt)
      g.drawImage(image, (getWidth - w) / 2, (getHeight - h) / 2, w, h, null)
    } else if (text != null) {
      g.setColor(Color.DARK_GRAY)
      g.drawString(text, 10, getHeight / 2)
    }
  }
}
