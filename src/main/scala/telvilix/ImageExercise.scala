/*
 * Presents an image with instructions as an exercise, and every input scores zero. The author UI
 * lets a user pick an image file and edit the instructions. save copies the image into the
 * exercise's folder and writes a descriptor holding its relative path and the quoted instructions.
 * load parses that text back with FileInstructions and resolves the path against the given
 * directory.
 */
package telvilix

import scala.swing._
import synovik._

import scala.swing.event._
import scala.swing.{Action => SAction}

import Utils._
import telvilix.dirs.Dirs
import org.apache.commons.io.FileUtils
import java.net.URL

class ImageExercise(var exid:String, var ins:String, u:URL)(implicit val dirs:Dirs) extends ImagePanel(u, ins) with Exercise[Any, FloatScore] with Author {
	import ImageExercise._

	/**
	 * Every input scores 0, so this exercise adds nothing graded.
	 */
	def score(input:Any) = new FloatScore(0f)

	def studentInit = true

	def restore(data:String, d:Dirs):Unit = {
	}

	def sync(pd:String):String = ""

	def instructions = altText
	def instructions_= (ins:String) = altText = ins

	def setDefaultExID(default:String) {
		// Sets an ID only when none was set, so an ID restored by load is kept.
		if (null == exid) exid = default + "-image"
	}

	lazy val authorUI = {
		val insfield = new TextField {
			columns = 50
			text = instructions
		}

        val toolbar = ToolBar(Swing.HGlue, new Button("Change Image"){

            action = SAction("Change Image") {
               // The chosen file replaces url, and revalidate and repaint make the panel lay out
               // and draw the new image.
               withOpenDialog(homeDir, FileChooser.SelectionMode.FilesOnly, ImageExercise.this, "Image File", "jpg", "png", "jpeg", "gif", "png"){ f =>
                url = f.toURI.toURL
                ImageExercise.this.revalidate()
                ImageExercise.this.repaint()
               }
            }},
            Swing.HGlue
        )

		val form = List((new Label("Instructions:", null, Alignment.Left), insfield, {
			case EditDone(`insfield`) => instructions = insfield.text
		}: Reactions.Reaction)); new FormPanel(form: _*) {
			// Row weights of 1.98 and 0.01 give nearly all spare height to the image, leaving the
			// toolbar row almost none.
			c.gridx = 0; c.gridy += 1; c.weighty = 1.98; c.gridwidth = 2; layout(ImageExercise.this) = c
	        c.gridx = 0; c.gridy += 1; c.weighty = 1/100.0; c.gridwidth = 2; layout(toolbar) = c
		}
	}

	override def validation = {
		val (b, reason) = super.validation
		(b && (url != null || altText != null)) -> List(reason, {
			if (url == null) "<font color=red>Image: MISSING</font>"
			else if (altText == null) "<font color=red>Instructions: MISSING</font>"
			else "<font color=green>Image: OK</font>"
		}).mkString("<br>")
	}

	def save(dir:String) = {
		val d = if (dir != null) dir else dirs.save
		(d / exid) mkdirs ()

		if (url != null) {
            // Skips the copy when the image already sits at its target path, for example after
            // loading from the same directory.
            if(url.toURI.getPath.getAbsolutePath != (d / exid / url.toURI.getPath.getName).getAbsolutePath)
			    FileUtils.copyFile(url.toURI.getPath, d / exid / url.toURI.getPath.getName)
		}

		// Writes the image path relative to the save directory, then " |||", then " 'instructions'"
		// only when instructions are non-empty.
		descriptor(exid, (if (url != null) exid / url.toURI.getPath.getName else "") + " |||" + (if (instructions != null && instructions != "") (" '" + instructions + "'") else ""))
	}

	def load(desc:String, dir:String, authoring:Boolean = false) {
		desc.trim match {
			case Descriptor(exid, FileInstructions(fn, ins)) => {
				dirs.log("url = " + fn + ", instructions = " + ins)
				this.exid = exid
				if (fn != null) this.url = (dir / fn toURI).toURL
				// Strips the quotes that save wrote, so "'Read this'" becomes "Read this".
				if (ins != null) this.instructions = ins substring (1, ins.length - 1)
            }
		}
	}
}

object ImageExercise extends AuthorBuilder {
	val etype = "Create Instructions"
	val description = "Add an image to this exercise for instruction, introduction or presentation purposes"

    // "<image path> ||| '<instructions>'", both parts optional
    val FileInstructions = """^(.+?)?\s*\|\|\|\s*('.+')?$""".r

	/**
	 * Starts with no ID or image; setDefaultExID later supplies the ID.
	 */
	def apply()(implicit dirs:Dirs) = new ImageExercise(null, "Empty Image", null)
}
