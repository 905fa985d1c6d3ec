package telvilix.dirs

import Utils.Log

/** Where the program's files are: dir (that descriptors are read in), tmp (scratch files), save (lessons) and its log. */
case class Dirs(dir: String, tmp: String, save: String, log: Log)
