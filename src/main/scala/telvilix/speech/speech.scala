package telvilix {
  package speech {
    import Utils._
    import corpus._
    import java.io.File
    import org.apache.commons.io.filefilter.WildcardFileFilter

    object ASRParameters {

      /**
       * Returns the list of languages for which ASR parameter configuration files are available.
       *
       * @param configDir: The directory containing configuration files.
       * @return Returns the list of languages for which ASR parameter configuration files are available.
       */
      def languagesAvailable(configDir: String = "configurations"): Seq[String] =
        // Keeps the part of each file name before the suffix, e.g. "en.language.cfg" gives "en",
        // sorted by name; none where the folder can't be listed.
        Option(new File(configDir).list(new WildcardFileFilter("*.language.cfg"))).getOrElse(Array[String]()).map(_.replace(".language.cfg", "")).toSeq.sorted

      /**
       * Returns an ASRParameters object for the specified language (caches the loaded parameters in an internal registry).
       *
       * @param language: The language for which the ASR parameters will be returned.
       * @param configDir: The directory containing configuration files.
       * @return The ASR parameters of the language, or None if its configuration file does not exist.
       */
      def load(language: String, configDir: String = "configurations"): Option[telvilix.speech.ASRParameters] = {

        // Was the configuration for the given language already loaded?
        if (ASRParameters.cache isDefinedAt language)
          // The cache is keyed by language only, so a later call with another configDir returns
          // the parameters loaded first.
          return Some(ASRParameters.cache(language))

        // Read the configuration file for the specified language
        val configFile = new File(configDir, language + ".language.cfg")
        if (!configFile.isFile) {
          // Nothing is cached here, so a later call checks for the file again.
          return None;
        }

        val asrConfiguration = Arg("", "ASR configuration (.cfg) file")(ArgRW.readString)
        val dictionary = Arg("", "dictionary file")(ArgRW.readString)
        val ltsClass = Arg("", "letter to sound class")(ArgRW.readString)
        val configuration = new Configuration
        configuration += "Language" -> Params(
          "asr-configuration" -> asrConfiguration,
          "dictionary" -> dictionary,
          "letter-to-sound" -> ltsClass)
        // Must run after the Params are registered, so that the settings read from the file land
        // in these Args.
        configuration.readSettings(configFile.getPath())

        // The Args are read only now, after readSettings has filled them in.
        val asrParams = new ASRParameters(asrConfiguration, dictionary, ltsClass)
        cache(language) = asrParams
        Some(asrParams)
      }

      /**
       * Returns an ASRParameters object for the specified language (caches the loaded parameters in an internal registry).
       * Java friendly version of the 'load' method.
       *
       * @param language: The language for which the ASR parameters will be returned.
       * @param configDir: The directory containing configuration files.
       * @return The ASR parameters of the language, or null if its configuration file does not exist.
       */
      def jload(language: String, configDir: String = "configurations"): telvilix.speech.ASRParameters =
        load(language, configDir) match {
          case Some(parameters) => parameters
          case None => null
        }

      // registry of language configurations
      val cache = collection.mutable.Map[String, telvilix.speech.ASRParameters]()
    }

    class ASRParameters(val configFile: String, val dictFile: String, val letterToSoundClassString: String, val arch: String = platform) {

      /**
       * Loaded and instantiated on first access, so a bad class name or a class that is not an LTS
       * fails here, not in load. The class needs a public no-argument constructor.
       */
      lazy val letterToSoundClass: LTS = getClass.getClassLoader.loadClass(letterToSoundClassString).newInstance.asInstanceOf[LTS]
      lazy val dictionary = new HTKDictionary(dictFile)
    }
  }
}
