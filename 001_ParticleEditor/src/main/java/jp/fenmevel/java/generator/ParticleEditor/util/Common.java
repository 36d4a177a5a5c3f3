package jp.fenmevel.java.generator.ParticleEditor.util;

import java.util.logging.Level;

public class Common {

	public static final Level GLOBAL_LOG_LEVEL = Level.INFO;

	public static final String EOL = System.getProperty("line.separator");

}
