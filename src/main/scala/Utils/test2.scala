/*
 * Writes each slice's lines, tagged with name and index, to input.txt, then queues a shell job
 * copying that file to test.out.
 */
package Utils

class test2 extends Utils.ParallelProcess[String, String] {
	override def start(q: JobQueue, in: Iterable[String], ii: Int) {
		dir(ii).mkdirs
		withPrintStream(ii, "input.txt")(f => {
			in.foreach(line => {
				f.print("input[%s-%d]: %s\n" % (name, ii, line.trim))
			})
		})

		q.add(jobName(ii), "cat " + fn(ii, "input.txt") + " > " + fn(ii, "test.out"))

	}
	/**
	 * Reads test.out, so the copy job queued by start must have run first.
	 */
	override def collector(q: JobQueue, in: Iterable[String], ii: Int): Vector[Iterable[String]] = {
		Vector( new EagerFileLines[String](fn(ii, "test.out")))
	}

}
