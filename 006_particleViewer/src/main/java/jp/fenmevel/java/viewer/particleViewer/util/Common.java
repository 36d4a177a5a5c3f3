package jp.fenmevel.java.viewer.particleViewer.util;

import java.awt.Color;
import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class Common {
	/**
	 * Mutable. Each class reads it when it sets up its logger.
	 */
	public static Level GLOBAL_LOG_LEVEL = Level.INFO;

	public static final String FILE_SEARATOR = System.getProperty("file.separator");
	public static final String EOL = System.getProperty("line.separator");

	public static final String USER_DIR = System.getProperty("user.dir");

	/**
	 * Working directories of the viewer, each ending in a separator so callers append a file name
	 * directly. Mutable so that another location can be set before use.
	 */
	public static String PATH_TMPDIR = System.getProperty("user.home") + FILE_SEARATOR
			+ ".particleViewer" + FILE_SEARATOR + "tmp" + FILE_SEARATOR;
	public static String PATH_CHACHE_DIR = System.getProperty("user.home") + FILE_SEARATOR
			+ ".particleViewer" + FILE_SEARATOR + "cache" + FILE_SEARATOR;
	public static String PATH_DIR_FOR_IMAGE = PATH_TMPDIR + "image" + FILE_SEARATOR;

	/** Significant digits kept by round. */
	private static final int DIGITS_FOR_DISPLAY = 5;

	public static String[] toStringArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Concatenates the two arrays; a null half counts as empty, and null is returned only when both
	 * are null.
	 */
	public static String[] joinStringArray(String[] array1, String[] array2) {
		if (array1 == null) {
			return array2;
		}
		if (array2 == null) {
			return array1;
		}
		String[] joined = Arrays.copyOf(array1, array1.length + array2.length);
		System.arraycopy(array2, 0, joined, array1.length, array2.length);
		return joined;
	}

	/** 0..1 to 0..127, the signed byte that glColor4b and GL_BYTE colour arrays read as 0..1. */
	public static byte toByteColorFromFloatColor(float color) {
		return (byte) Math.round(color * 127f);
	}

	/** 0..255 to 0..1. */
	public static float toFloatColorFromIntColor(int color) {
		return color / 255f;
	}

	/** Appends one message line. */
	public static void append(StringBuilder sb, String message) {
		sb.append(message).append(EOL);
	}

	public static float[] copyArrayFloat(float[] array) {
		return (array == null) ? null : array.clone();
	}

	public static String formatFloatMinMax(float min, float max) {
		return min + " ~ " + max;
	}

	public static String formatIntMinMax(int min, int max) {
		return min + " ~ " + max;
	}

	/** Writes r, g, b, a in 0..1 into rgba (length 4 or more). */
	public static void copyColorToFloatArray(Color color, float[] rgba) {
		color.getRGBComponents(rgba);
	}

	/** Writes r, g, b, a in 0..255 into rgba (length 4 or more). */
	public static void copyColorToIntArray(Color color, int[] rgba) {
		rgba[0] = color.getRed();
		rgba[1] = color.getGreen();
		rgba[2] = color.getBlue();
		rgba[3] = color.getAlpha();
	}

	/** Comma-joined, e.g. "255,0,0,255". */
	public static String toStringFromIntArray(int[] array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/** r, g, b[, a] in 0..255; null when the array is null, too short or out of range. */
	public static Color getColorFromIntArray(int[] rgba) {
		if (rgba == null || rgba.length < 3) {
			return null;
		}
		try {
			return new Color(rgba[0], rgba[1], rgba[2], (rgba.length >= 4) ? rgba[3] : 255);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** r, g, b[, a] in 0..1; null when the array is null, too short or out of range. */
	public static Color getColorFromFloatArray(float[] rgba) {
		if (rgba == null || rgba.length < 3) {
			return null;
		}
		try {
			return new Color(rgba[0], rgba[1], rgba[2], (rgba.length >= 4) ? rgba[3] : 1f);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Rounds to DIGITS_FOR_DISPLAY significant digits for display. */
	public static float round(float value) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			return value;
		}
		return new BigDecimal(value).round(new MathContext(DIGITS_FOR_DISPLAY)).floatValue();
	}

	/** Ids are shown from 1. */
	public static int getIDForDisplay(int index) {
		return index + 1;
	}

	/** Null when the array is null or an item is not an integer. */
	public static int[] toIntArrayFromStringArray(String[] strings) {
		if (strings == null) {
			return null;
		}
		int[] values = new int[strings.length];
		try {
			for (int i = 0; i < strings.length; i++) {
				values[i] = Integer.parseInt(strings[i].trim());
			}
		} catch (Exception e) {
			return null;
		}
		return values;
	}

	/** Null when the array is null or an item is not a number. */
	public static float[] toFloatArrayFromStringArray(String[] strings) {
		if (strings == null) {
			return null;
		}
		float[] values = new float[strings.length];
		try {
			for (int i = 0; i < strings.length; i++) {
				values[i] = Float.parseFloat(strings[i].trim());
			}
		} catch (Exception e) {
			return null;
		}
		return values;
	}

	public static float min(float[] values) {
		float min = values[0];
		for (int i = 1; i < values.length; i++) {
			if (min > values[i]) {
				min = values[i];
			}
		}
		return min;
	}

	public static float max(float[] values) {
		float max = values[0];
		for (int i = 1; i < values.length; i++) {
			if (max < values[i]) {
				max = values[i];
			}
		}
		return max;
	}

	/** The column of values whose label equals name; null when there is none. */
	public static int[] getMatchedIntArray(String[] labels, int[][] values, String name) {
		if (labels != null && values != null) {
			for (int i = 0; i < labels.length && i < values.length; i++) {
				if (labels[i] != null && labels[i].equals(name)) {
					return values[i];
				}
			}
		}
		return null;
	}

	/** The column of values whose label equals name; null when there is none. */
	public static float[] getMatchedFloatArray(String[] labels, float[][] values, String name) {
		if (labels != null && values != null) {
			for (int i = 0; i < labels.length && i < values.length; i++) {
				if (labels[i] != null && labels[i].equals(name)) {
					return values[i];
				}
			}
		}
		return null;
	}

	/** Case-insensitive; see getHitLabel. */
	public static boolean isContained(String label, String[] labels) {
		return getHitLabel(label, labels) != null;
	}

	/** The first label of labels equal to label ignoring case, in the array's own spelling, or null. */
	public static String getHitLabel(String label, String[] labels) {
		if (label != null && labels != null) {
			for (int i = 0; i < labels.length; i++) {
				if (label.equalsIgnoreCase(labels[i])) {
					return labels[i];
				}
			}
		}
		return null;
	}

	public static float toRadianFromDegree(float degree) {
		return (float) Math.toRadians(degree);
	}

	/** Items of array1 also in array2, each once, in the order of array1; never null. */
	public static int[] getCommonItems_Int(int[] array1, int[] array2) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (array1 != null && array2 != null) {
			for (int i = 0; i < array1.length; i++) {
				for (int j = 0; j < array2.length; j++) {
					if (array1[i] == array2[j] && !list.contains(array1[i])) {
						list.add(array1[i]);
						break;
					}
				}
			}
		}
		int[] common = new int[list.size()];
		for (int i = 0; i < common.length; i++) {
			common[i] = list.get(i);
		}
		return common;
	}

	/** RGB inverted, alpha kept. */
	public static Color getComplementaryColor(Color color) {
		return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue(), color.getAlpha());
	}

	public static boolean isSameStringArray(String[] array1, String[] array2) {
		return Arrays.equals(array1, array2);
	}

	public static File[] toFileArray(String[] filePaths) {
		if (filePaths == null) {
			return null;
		}
		File[] files = new File[filePaths.length];
		for (int i = 0; i < filePaths.length; i++) {
			files[i] = new File(filePaths[i]);
		}
		return files;
	}

	public static String[] toFilePathArray(File[] files) {
		if (files == null) {
			return null;
		}
		String[] filePaths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			filePaths[i] = files[i].getAbsolutePath();
		}
		return filePaths;
	}
}
