/*
 * Gathers static helpers the particle viewer uses around file input and output. It recognises
 * variable labels (case-insensitive coordinate names) and maps numerical type names to int codes.
 * It opens readers and converts values to and from big-endian bytes. It estimates particle spacing
 * from a flat coordinate array, reads and writes whole text files, deletes directory trees and
 * saves Properties with sorted keys. The text, directory and properties helpers report failures by
 * printing stack traces or returning false rather than throwing.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeSet;

import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Utility class to read/write files.
 *
 */
public class IOUtil {

	// Labels for variables (supports CoordinateX/Y/Z, XCoord/YCoord/ZCoord & CoordX/Y/Z)
	public static final String LABEL_COORDINATE_X = "CoordinateX";
	public static final String LABEL_COORDINATE_Y = "CoordinateY";
	public static final String LABEL_COORDINATE_Z = "CoordinateZ";

	/**
	 * These alternate spellings are private and are matched only through isCoordinateX/Y/ZLabel.
	 */
	private static final String LABEL_XCOORD = "XCoord";
	private static final String LABEL_YCOORD = "YCoord";
	private static final String LABEL_ZCOORD = "ZCoord";

	private static final String LABEL_COORD_X = "CoordX";
	private static final String LABEL_COORD_Y = "CoordY";
	private static final String LABEL_COORD_Z = "CoordZ";

	public static final String LABEL_DISPLACEMENT_X = "DisplacementX";
	public static final String LABEL_DISPLACEMENT_Y = "DisplacementY";
	public static final String LABEL_DISPLACEMENT_Z = "DisplacementZ";
	public static final String LABEL_DISPLACEMENT = "Displacement";
	
	public static final String LABEL_OUTPUT_FLAG = "OutputFlag";
	public static final String LABEL_MATERIAL_ID = "MaterialID";
	public static final String LABEL_VOLUME_ID = "VolumeID";
	public static final String LABEL_IGNORE = "Ignore";

	// Numerical types of variables
	public static final String NUMERICAL_TYPE_INT_STRING = "int";
	public static final String NUMERICAL_TYPE_FLOAT_STRING = "float";
	
	/**
	 * Returned by toNumericalType for null or any unrecognised string; the positive codes pair
	 * with the strings above.
	 */
	public static final int NUMERICAL_TYPE_UNKNOWN = -1;
	public static final int NUMERICAL_TYPE_INT = 1;
	public static final int NUMERICAL_TYPE_FLOAT = 2;

	// Constant values for variables
	public static final int OUTPUT_FLAG_TRUE = 1;
		
	//---------------------------------------------------------------------------------------------------------
	// Basic methods
	//---------------------------------------------------------------------------------------------------------
	public static BufferedReader getBufferedReader(FileEntity fileEntity, boolean isNIOMode) throws IOException {
		
		BufferedReader br = null;

		// isNIOMode does not change the result here; bytes are decoded with the platform default
		// charset.
		br = new BufferedReader(new InputStreamReader(fileEntity.getInputStream()));

		return br;
	}

	/**
	 * In NIO mode the whole file is mapped and copied into a heap array, so the reader works on
	 * memory; otherwise the reader is built from the File itself.
	 */
	public static BinaryFileReader getBinaryFileReader(File file, boolean isNIOMode) throws IOException {
		BinaryFileReader bfr = null;

		if (isNIOMode) {
			// Cannot be loaded at once in case of 2GB or more 
			long fileBytesLong = file.length();
			// Files of Integer.MAX_VALUE bytes or more skip this branch, so in NIO mode the method
			// returns null for them.
			if (fileBytesLong < Integer.MAX_VALUE) {
				int fileBytes = (int)fileBytesLong;
				FileInputStream fis = new FileInputStream(file);
				FileChannel channel = fis.getChannel();

				ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, fileBytes);

				byte[] readBytes = new byte[fileBytes];
				buffer.get(readBytes);

				bfr = new BinaryFileReader(readBytes);
				// The channel can be closed here because the data has already been copied into
				// readBytes.
				channel.close();
			}
		} else {
			bfr = new BinaryFileReader(file);
		}

		return bfr;
	}

	/**
	 * The reader is always built from the entity's stream, whatever isNIOMode is.
	 */
	public static BinaryFileReader getBinaryFileReader(FileEntity fileEntity, boolean isNIOMode) throws IOException {
		BinaryFileReader bfr = null;

		bfr = new BinaryFileReader(fileEntity.getInputStream());

		return bfr;
	}

	// Conversion between values and big-endian bytes
	public static void addToByteArray(byte[] byteArray, byte value, int offset) {
		byteArray[offset] = value; 
	}

	/**
	 * Stores the most significant byte first, e.g. 0x01020304 at offset 0 gives {1, 2, 3, 4}; the
	 * array needs at least offset + 4 bytes.
	 */
	public static void addToByteArray(byte[] byteArray, int value, int offset) {
		byteArray[offset]     = (byte)(value >> 24);
		byteArray[offset + 1] = (byte)(value >> 16);
		byteArray[offset + 2] = (byte)(value >> 8);
		byteArray[offset + 3] = (byte)value;
	}

	/**
	 * Uses the same layout as the int overload, applied to the IEEE bit pattern of the float.
	 */
	public static void addToByteArray(byte[] byteArray, float value, int offset) {
		int  tmpvalue = Float.floatToIntBits(value);
		byteArray[offset] = (byte)(tmpvalue >> 24);
		byteArray[offset + 1] = (byte)(tmpvalue >> 16);
		byteArray[offset + 2] = (byte)(tmpvalue >> 8);
		byteArray[offset + 3] = (byte)(tmpvalue & 0xFF);
	}

	/**
	 * Folds length bytes most significant first; the & 0xFF stops sign extension, e.g. {0x01,
	 * 0xFF} gives 0x01FF = 511 rather than -1. Length 0 gives 0, and more than 4 bytes pushes the
	 * earliest ones out.
	 */
	public static int toInt(byte[] bytes, int offset, int length) {
		int tmp = 0;
		for (int i = 0; i < length; i++) {
			tmp = (tmp << 8) | (bytes[offset + i] & 0xFF);
		}
		return tmp;
	}
	
	/**
	 * Reinterprets the bits rather than converting the number, so length should be 4 for a full
	 * float.
	 */
	public static float toFloat(byte[] bytes, int offset, int length) {
		int tmp = toInt(bytes, offset, length); 
		return Float.intBitsToFloat(tmp);
	}

	//---------------------------------------------------------------------------------------------------------
	// Default values
	//---------------------------------------------------------------------------------------------------------
	public static String getDefaultVariableName() {
		return LABEL_MATERIAL_ID;
	}

	//---------------------------------------------------------------------------------------------------------
	public static float computeParticleDistance(float[] coords) {
		float particleDistance = 0.0f;
		
		if (coords != null) {
			// Bounding box of the coordinates
			float minX = Float.POSITIVE_INFINITY;
			float minY = Float.POSITIVE_INFINITY;
			float minZ = Float.POSITIVE_INFINITY;
			float maxX = Float.NEGATIVE_INFINITY;
			float maxY = Float.NEGATIVE_INFINITY;
			float maxZ = Float.NEGATIVE_INFINITY;
			for (int index = 0; index < coords.length; index += 3) {
				float x = coords[index];
				float y = coords[index + 1];
				float z = coords[index + 2];
				if (minX > x) minX = x;
				if (maxX < x) maxX = x;
				if (minY > y) minY = y;
				if (maxY < y) maxY = y;
				if (minZ > z) minZ = z;
				if (maxZ < z) maxZ = z;
			}
			float rangeX = maxX - minX; 
			float rangeY = maxY - minY;
			float rangeZ = maxZ - minZ;
			float range = rangeX;
			if (range < rangeY) range = rangeY;
			if (range < rangeZ) range = rangeZ;
			int nParticles = coords.length / 3;

			//-----------------------------------------------------------------------------
			// Compute approxiamte spacing between ordered particles
			// Assumption:
			// (1) particles are arranged in order and
			// (2) volume of the set is regarded as that of parallelepiped
			//-----------------------------------------------------------------------------
			double tmpVolume = 1.0d;
			// Only axes with a nonzero extent count, so flat data uses an area. For example,
			// ranges 10, 10 and 0 with 100 particles give (100 / 100)^(1/2) = 1.
			int tmpDimension = 0;
			if (rangeX > 0.0) {
				tmpVolume *= rangeX;
				tmpDimension++;
			}
			if (rangeY > 0.0) {
				tmpVolume *= rangeY;
				tmpDimension++;
			}
			if (rangeZ > 0.0) {
				tmpVolume *= rangeZ;
				tmpDimension++;
			}
			double tmpDistance = 1.0f;  // Not zero so that infinity will not be caused when range=0
			if (tmpDimension > 0) {
				tmpDistance = Math.pow(tmpVolume / nParticles, 1.0 / tmpDimension);
			}
			//-----------------------------------------------------------------------------
			
			// Set the shortest spacing as particle distance
			double threshold = tmpDistance / 2.0;
			double thresholdSQ = threshold * threshold;
			double previousX = 0.0;
			double previousY = 0.0;
			double previousZ = 0.0;
			// Holds the squared distance until the final sqrt. If no pair passes, as with fewer
			// than two particles, the result stays positive infinity.
			particleDistance = Float.POSITIVE_INFINITY;
			for (int index = 0; index < coords.length; index += 3) {
				double currentX = coords[index];
				double currentY = coords[index + 1];
				double currentZ = coords[index + 2];
				
				// Only each particle and its predecessor are compared, which is why the input
				// order matters.
				if (index > 0) {
					double diffX = Math.abs(currentX - previousX);
					double diffY = Math.abs(currentY - previousY);
					double diffZ = Math.abs(currentZ - previousZ);
					double tmpDistanceSQ = diffX * diffX + diffY * diffY + diffZ * diffZ;
					if (tmpDistanceSQ > thresholdSQ && tmpDistanceSQ < particleDistance) {
						particleDistance = (float)tmpDistanceSQ;
					}
				}
				
				previousX = currentX;
				previousY = currentY;
				previousZ = currentZ;
			}
			particleDistance = (float)Math.sqrt(particleDistance);
		}

		return particleDistance;
	}
	
	//---------------------------------------------------------------------------------------------------------
	// Labels and numerical types
	//---------------------------------------------------------------------------------------------------------
	public static boolean isCoordinateXYZLabel(String label) {
		if (label == null) {
			return false;
		} else {
			// Null has already been handled, so the per-axis checks below also return false for
			// it.
			return (
				isCoordinateXLabel(label) ||
				isCoordinateYLabel(label) || 
				isCoordinateZLabel(label));
		}
	}
		
	public static boolean isCoordinateXLabel(String label) {
		if (label == null) {
			return false;
		} else {
			return (
				label.equalsIgnoreCase(LABEL_COORDINATE_X) || 
				label.equalsIgnoreCase(LABEL_XCOORD) ||
				label.equalsIgnoreCase(LABEL_COORD_X));
		}
	}

	public static boolean isCoordinateYLabel(String label) {
		if (label == null) {
			return false;
		} else {
			return (
				label.equalsIgnoreCase(LABEL_COORDINATE_Y) || 
				label.equalsIgnoreCase(LABEL_YCOORD) ||
				label.equalsIgnoreCase(LABEL_COORD_Y));
		}
	}

	public static boolean isCoordinateZLabel(String label) {
		if (label == null) {
			return false;
		} else {
			return (
				label.equalsIgnoreCase(LABEL_COORDINATE_Z) || 
				label.equalsIgnoreCase(LABEL_ZCOORD) ||
				label.equalsIgnoreCase(LABEL_COORD_Z));
		}
	}

	/**
	 * Any code other than NUMERICAL_TYPE_INT or NUMERICAL_TYPE_FLOAT yields an empty string.
	 */
	public static String toNumericalTypeLabel(int typeIndex) {
		String label = "";

		if (typeIndex == NUMERICAL_TYPE_INT) {
			label = NUMERICAL_TYPE_INT_STRING;
		} else if (typeIndex == NUMERICAL_TYPE_FLOAT) {
			label = NUMERICAL_TYPE_FLOAT_STRING;
		}

		return label;	
	}
	
	public static int toNumericalType(String typeAsString) {
		int numericalType = NUMERICAL_TYPE_UNKNOWN;

		if (typeAsString != null) {
			// Unlike label matching, this comparison is case-sensitive, so "Float" gives
			// NUMERICAL_TYPE_UNKNOWN.
			if (typeAsString.equals(NUMERICAL_TYPE_INT_STRING)) {
				numericalType = NUMERICAL_TYPE_INT;
			} else if (typeAsString.equals(NUMERICAL_TYPE_FLOAT_STRING)) {
				numericalType = NUMERICAL_TYPE_FLOAT;
			}
		}

		return numericalType;	
	}
	
	//---------------------------------------------------------------------------------------------------------
	// String/Text Methods
	//---------------------------------------------------------------------------------------------------------
	public static String readFileToGetString(String filePath) {
		StringBuffer sb = new StringBuffer();
		
		readFileSimply(filePath, sb, null);
		
		String str = null;
		// Both an empty file and an unreadable one end up as null rather than an empty string.
		if (sb.length() > 0) {
			str = sb.toString();
		}

		return str;
	}

	public static String[] readFileToGetStringArray(String filePath) {
		ArrayList<String> list = new ArrayList<String>();

		readFileSimply(filePath, null, list);

		String[] stringArray = Common.toStringArray(list);
		return stringArray;
	}
	
	/**
	 * Either sb or list may be null, and each non-null one receives every line. If opening fails,
	 * br stays null; the loop's exception is caught and printed, leaving both empty.
	 */
	private static void readFileSimply(String filePath, StringBuffer sb, ArrayList<String> list) {
		// Define elements
		BufferedReader br = null;
		String line = null;
		
		//-------------------------------------------
		// Read the file
		//-------------------------------------------
		try {
			br = new BufferedReader(new FileReader(filePath));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}

				if (sb != null) {
					// Common.EOL is added only between lines, so the joined text has no trailing
					// separator.
					if (sb.length() > 0) {
						sb.append(Common.EOL);
					}
					sb.append(line);
				}
				if (list != null) {
					list.add(line);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (br != null) {
			try {
				br.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void writeStringToFile(String filePath, String string) {
		writeFileSimplyImpl(filePath, string, null, false);
	}

	public static void writeStringToFile(String filePath, String string, boolean toAppend) {
		writeFileSimplyImpl(filePath, string, null, toAppend);
	}

	public static void writeStringArrayToFile(String filePath, String[] stringArray) {
		writeFileSimplyImpl(filePath, null, stringArray, false);
	}
	
	public static void writeStringArrayToFile(String filePath, String[] stringArray, boolean toAppend) {
		writeFileSimplyImpl(filePath, null, stringArray, toAppend);
	}

	/**
	 * Writes string unchanged, then each array element followed by Common.EOL; both are written
	 * when both are given. toAppend false truncates the file. Errors are only printed.
	 */
	private static void writeFileSimplyImpl(String filePath, String string, String[] stringArray, boolean toAppend) {
		// Define elements
		BufferedWriter bw = null;
		String line = null;
		
		//-------------------------------------------
		// Write the file
		//-------------------------------------------
		try {
			bw = new BufferedWriter(new FileWriter(filePath, toAppend));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (string != null) {
				bw.write(string);
			}
			if (stringArray != null && stringArray.length > 0) {
				for (int i = 0; i < stringArray.length; i++) {
					line = stringArray[i] + Common.EOL;
					bw.write(line);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (bw != null) {
			try {
				bw.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------
	// File Methods
	//---------------------------------------------------------------------------------------------------------
	// Delete the directory and its contents using a stack of files and folders
	public static boolean deleteDirectoryContents(String dirPath, StringBuffer sbError) {
		boolean isSuccess = true;
		
		File dir = new File(dirPath);
		if (dir.isDirectory()) {
			Stack<File> stack = new Stack<File>();
			stack.add(dir);
			
			// Delete the children files and folders first 
			while (stack.empty() == false) {
				File tmpfile = stack.pop();
				if (tmpfile.delete() == false) {
					if (tmpfile.isDirectory()) {
						stack.push(tmpfile);
						File[] tmpsubfiles = tmpfile.listFiles();
						// A directory that refuses deletion yet lists no children would be pushed
						// back forever, so the walk stops here as a failure.
						if (tmpsubfiles == null || tmpsubfiles.length == 0) {
							isSuccess = false;
							sbError.append(tmpfile.getAbsolutePath());
							break;
						}
						for (int i = 0; i < tmpsubfiles.length; i++) {
							stack.push(tmpsubfiles[i]);
						}
					} else {
						isSuccess = false;
						sbError.append(tmpfile.getAbsolutePath());
						break;
					}
				}
			}
		}
		
		return isSuccess;
	}

	//---------------------------------------------------------------------------------------------------------
	public static boolean saveSortedProperties(File file, Properties properties, String comment) {
		boolean isOK = true;
		
		// Store the properties into a byte array
		ByteArrayOutputStream byteArrayOutputStream = null; 
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			properties.store(byteArrayOutputStream, comment);
		} catch (IOException ex) {
			isOK = false;
			ex.printStackTrace();
		}
		if (byteArrayOutputStream != null) {
			try {
				byteArrayOutputStream.close();
			} catch (Exception ex) {
				isOK = false;
				ex.printStackTrace();
			}
		}

		// Sort the properties according to property keys
		BufferedReader br = null;
		BufferedWriter bw = null;

		try {
			ArrayList<String> comments = new ArrayList<String>();
			TreeSet<String> propertiesSorted = new TreeSet<String>();
			
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray())));
			bw = new BufferedWriter(new FileWriter(file));

			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				
				// Properties.store marks its comment and timestamp header lines with '#', so those
				// stay at the top instead of being sorted.
				if (line.startsWith("#")) {
					comments.add(line);
				} else {
					propertiesSorted.add(line);
				}
			}

			// Write to output file
			for (int i = 0; i < comments.size(); i++) {
				bw.write(comments.get(i) + Common.EOL);  
			}
			Iterator<String> itr = propertiesSorted.iterator();
			while(itr.hasNext()) {
				String line = itr.next();
				bw.write(line + Common.EOL);
			}
		} catch (Exception ex) {
			isOK = false;
			ex.printStackTrace();
		}

		// br and bw are closed separately so that a failure closing one still lets the other
		// close.
		if (br != null) {
			try {
				br.close();
			} catch (Exception ex) {
				isOK = false;
				ex.printStackTrace();
			}
		}
		if (bw != null) {
			try {
				bw.close();
			} catch (Exception ex) {
				isOK = false;
				ex.printStackTrace();
			}
		}

		return isOK;
	}
}
