/*
 * Writes the particles that a ParticleDrawer reports as opaque into a fixed-width text file: a
 * 10-character count line, then one 13-field line per particle. Four parallel tables, indexed by
 * field, give each field's label, its integer-or-float kind, its width and its decimal count.
 * save() turns each row of those tables into a spec string, builds a CustomNumberFormat from it,
 * and reuses those formatters for every line. Field values come from the drawer's model: the
 * particle index, the coordinates, and velocity variables found by a case-insensitive label match;
 * fields with no source in the model are written as zero.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleDrawer;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Save particle model as particle model file.
 */
public class ParticleModelFileWriter {

	/**
	 * Number of fields per particle line; each of the four per-field tables below must have
	 * exactly this many entries, since save() indexes them all in the same loop.
	 */
	public static final int NUM_ITEMS_OF_PARTICLE_LINE = 13;
	/**
	 * Width of the header line holding the particle count, e.g. 1234 is written as six spaces then
	 * 1234.
	 */
	public static final int NUM_DIGITS_OF_NUM_PARTICLES = 10;

	private static final String LABEL_PARTICLE_ID = "ParticleID";
	private static final String LABEL_VOLUME_ID = "VolumeID";
	private static final String LABEL_VELOCITY_X = "VelocityX";
	private static final String LABEL_VELOCITY_Y = "VelocityY";
	private static final String LABEL_VELOCITY_Z = "VelocityZ";

	/**
	 * Field order of each particle line; save() dispatches on these labels, so a label it does not
	 * recognize is written as a zero of the field's kind.
	 */
	private static final String[] LABELS_OF_PARTICLE_LINE = {
		LABEL_PARTICLE_ID,
		LABEL_VOLUME_ID,
		"CoordinateX",
		"CoordinateY",
		"CoordinateZ",
		LABEL_VELOCITY_X,
		LABEL_VELOCITY_Y,
		LABEL_VELOCITY_Z,
		"DistanceFromSurfaceMesh",
		"NormalVectorX",
		"NormalVectorY",
		"NormalVectorZ",
		"NumberOfNeighborFaceGroups",
	};
	
	// 1: integer item, 2: floating point item
	private static final int[] NUMERICAL_TYPES_OF_PARTICLE_LINE = {
		1,
		1,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		1,
	};

	private static final int[] LENGTHS_OF_PARTICLE_LINE = {
		10,
		3,
		11,
		11,
		11,
		11,
		11,
		11,
		12,
		12,
		12,
		12,
		5,
	};

	/**
	 * Decimal digits per field, used only for float fields; e.g. x=1.5 in an 11-wide, 5-decimal
	 * field becomes four spaces then 1.50000.
	 */
	private static final int[] LENGTHS_OF_DECIMAL_OF_PARTICLE_LINE = {
		0,
		0,
		5,
		5,
		5,
		5,
		5,
		5,
		5,
		5,
		5,
		5,
		0,
	};
	
	private static final int NUM_DIMENSION = 3;

	
	private Logger _logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Source of both the model and the per-particle opacity test that decides which particles are
	 * written.
	 */
	private ParticleDrawer _particleDrawer;
	private String _filePath;
	

	/**
	 * Formats numbers to a fixed width from a spec string of the form int,<width> or
	 * float|double,<width>,<decimals>, as built by the getFomatFor* helpers; every call reuses one
	 * internal buffer and returns a new String built from it.
	 */
	public static class CustomNumberFormat {
		/**
		 * An instance whose spec failed to parse keeps the default 0, which equals
		 * NUMERICAL_TYPE_INVALID.
		 */
		private static int NUMERICAL_TYPE_INVALID = 0;
		private static int NUMERICAL_TYPE_INT = 100;
		private static int NUMERICAL_TYPE_FLOAT = 200;
		private static int NUMERICAL_TYPE_DOUBLE = 300;

		private static String LABEL_INT = "int";
		private static String LABEL_FLOAT = "float";
		private static String LABEL_DOUBLE = "double";

		private static final int MAX_DECIMAL_DIGITS = 15;
		/**
		 * Index n holds the n-decimal pattern for n from 1 to 14; index 0 holds the 15-decimal
		 * pattern, which init picks for a requested count of 0 or of 15 or more.
		 */
		private static final DecimalFormat[] FORMATS_FLOAT = {
			new DecimalFormat("0.000000000000000"),
			new DecimalFormat("0.0"),
			new DecimalFormat("0.00"),
			new DecimalFormat("0.000"),
			new DecimalFormat("0.0000"),
			new DecimalFormat("0.00000"),
			new DecimalFormat("0.000000"),
			new DecimalFormat("0.0000000"),
			new DecimalFormat("0.00000000"),
			new DecimalFormat("0.000000000"),
			new DecimalFormat("0.0000000000"),
			new DecimalFormat("0.00000000000"),
			new DecimalFormat("0.000000000000"),
			new DecimalFormat("0.0000000000000"),
			new DecimalFormat("0.00000000000000"),
		};
		private static final DecimalFormat FORMAT_INT = new DecimalFormat("0");
		
		/**
		 * _isAvailable is true only after init parsed a valid spec, and the fields below,
		 * including _buffer, are set only then, so the format methods need an available instance.
		 */
		private boolean _isAvailable;
		private DecimalFormat _decimalFormat;
		private int _numericalType;
		private int _nDigits;
		private int _nDecimalDigits;
		private StringBuffer _buffer;

		public CustomNumberFormat(String arg) {
			init(arg);
		}

		/**
		 * The type word must equal the label exactly after trimming, so 'integer,5' passes
		 * startsWith but still fails; the width must parse to a positive int, and for float or
		 * double the decimal count must parse to zero or more. A null spec, too few
		 * comma-separated parts or any failed check leaves the instance unavailable.
		 */
		private void init(String arg) {
			_isAvailable = false;
			
			if (arg != null) {
				if (arg.startsWith(LABEL_INT)) {
					String[] argSplit = arg.split(",");

					if (argSplit != null && argSplit.length >= 2) {
						String strType = argSplit[0].trim();
						String strLength = argSplit[1].trim();

						boolean flgType = false;
						boolean flgLength = false;

						int length = 0;

						if (strType != null && strType.equals(LABEL_INT)) {
							flgType = true;
						}

						try {
							length = Integer.parseInt(strLength);
							if (length > 0) {
								flgLength = true;
							}
						} catch (Exception e) {
							// Do nothing.
						}

						if (flgType && flgLength) {
							_isAvailable = true;
							_decimalFormat = FORMAT_INT;
							_numericalType = NUMERICAL_TYPE_INT;
							_nDigits = length;
							_nDecimalDigits = 0;
						}
					}
				} else if (arg.startsWith(LABEL_FLOAT) || arg.startsWith(LABEL_DOUBLE)) {
					String[] argSplit = arg.split(",");

					if (argSplit != null && argSplit.length >= 3) {
						String strType = argSplit[0].trim();
						String strTotalLength = argSplit[1].trim();
						String strDecimalLength = argSplit[2].trim();

						boolean flgType = false;
						boolean flgTotalLength = false;
						boolean flgDecimalLength = false;

						int totalLength = 0;
						int decimalLength = 0;

						if (strType != null && (strType.equals(LABEL_FLOAT) || strType.equals(LABEL_DOUBLE))) {
							flgType = true;
						}

						try {
							totalLength = Integer.parseInt(strTotalLength);
							if (totalLength > 0) {
								flgTotalLength = true;
							}
						} catch (Exception e) {
							// Do nothing.
						}

						try {
							decimalLength = Integer.parseInt(strDecimalLength);
							if (decimalLength >= 0) {
								flgDecimalLength = true;

								// Counts of 15 or more fall back to index 0, the 15-decimal
								// pattern, while _nDecimalDigits then records 0.
								if (decimalLength >= MAX_DECIMAL_DIGITS) {
									decimalLength = 0;
								}
							}
						} catch (Exception e) {
							// Do nothing.
						}

						if (flgType && flgTotalLength && flgDecimalLength) {
							_isAvailable = true;
							_decimalFormat = FORMATS_FLOAT[decimalLength];
							// float and double share the same DecimalFormat; only the recorded
							// type code differs.
							if (strType.equals(LABEL_FLOAT)) {
								_numericalType = NUMERICAL_TYPE_FLOAT;
							} else if (strType.equals(LABEL_DOUBLE)) {
								_numericalType = NUMERICAL_TYPE_DOUBLE;
							}
							_nDigits = totalLength;
							_nDecimalDigits = decimalLength;
						}
					}
				}
			}

			if (_isAvailable) {
				_buffer = new StringBuffer();
			}	
		}

		/**
		 * For example, a width of 10 gives int,10; a non-positive width gives null, which the
		 * constructor turns into an unavailable instance.
		 */
		public static String getFomatForInt(int length) {
			String format = null;
			if (length > 0) {
				format = LABEL_INT + "," + length;
			}

			return format;
		}

		/**
		 * For example, 11 and 5 give float,11,5; the result is null unless the width is positive
		 * and the decimal count is not negative.
		 */
		public static String getFomatForFloat(int totalLength, int decimalLength) {
			String format = null;
			if (totalLength > 0 && decimalLength >= 0) {
				format = LABEL_FLOAT + "," + totalLength + "," + decimalLength;
			}

			return format;
		}

		public static String getFomatForDouble(int totalLength, int decimalLength) {
			String format = null;
			if (totalLength > 0 && decimalLength >= 0) {
				format = LABEL_DOUBLE + "," + totalLength + "," + decimalLength;
			}

			return format;
		}

		public boolean isAvailable() {
			return _isAvailable;
		}

		public int getNumericalType() {
			return _numericalType;
		}

		public String format(int value) {
			_buffer.setLength(0);

			if (value == 0) {
				_buffer.append(_decimalFormat.format((long) 0));
			} else {
				_buffer.append(_decimalFormat.format(value));
			}

			uniform();

			return _buffer.toString();
		}

		public String format(long value) {
			_buffer.setLength(0);

			if (value == 0) {
				_buffer.append(_decimalFormat.format((long) 0));
			} else {
				_buffer.append(_decimalFormat.format(value));
			}

			uniform();

			return _buffer.toString();
		}

		public String format(float value) {
			_buffer.setLength(0);

			// In Java -0.0f == 0.0f, so both zeros take this branch and print from a positive 0.0
			// without a minus sign; e.g. in an 11-wide, 5-decimal field either gives four spaces
			// and 0.00000.
			if (value == -0.0f) {
				_buffer.append(_decimalFormat.format(0.0));
			} else {
				_buffer.append(_decimalFormat.format(value));
			}

			uniform();

			return _buffer.toString();
		}

		public String format(double value) {
			_buffer.setLength(0);

			if (value == -0.0) {
				_buffer.append(_decimalFormat.format(0.0));
			} else {
				_buffer.append(_decimalFormat.format(value));
			}

			uniform();
			
			return _buffer.toString();
		}

		/**
		 * Left-pads with spaces to _nDigits, then sets the length to _nDigits, which drops the
		 * trailing characters of a longer value; e.g. width 3 turns 7 into two spaces and 7, and
		 * 12345 into 123.
		 */
		private void uniform() {
			while (_buffer.length() < _nDigits) {
				_buffer.insert(0, " ");
			}

			_buffer.setLength(_nDigits);
		}
	}

	/**
	 * Only stores the drawer and the path; the file is not opened until save().
	 */
	public ParticleModelFileWriter(ParticleDrawer particleDrawer,
								   String filePath) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_particleDrawer = particleDrawer;
		_filePath = filePath;
	}

	/**
	 * Writes a header line with the count of opaque particles, then one fixed-width line per
	 * opaque particle. The counting loop and the writing loop must use the same opacity test, or
	 * the header will not match the number of lines. Returns false when the file could not be
	 * written or closed.
	 */
	public boolean save() {
		boolean isSuccess = true;
		BufferedWriter bw = null;

		ParticleModel model = _particleDrawer.getModel();
		
		// One formatter per field, built from the tables; a kind other than 1 or 2 would leave the
		// spec empty, which init treats as unavailable.
		CustomNumberFormat[] formats = new CustomNumberFormat[NUM_ITEMS_OF_PARTICLE_LINE];
		for (int iItem = 0; iItem < NUM_ITEMS_OF_PARTICLE_LINE; iItem++) {
			int numericalType = NUMERICAL_TYPES_OF_PARTICLE_LINE[iItem];
			String strFormat = "";
			int lengthOfFormat = LENGTHS_OF_PARTICLE_LINE[iItem];
			int lengthOfDecimal = LENGTHS_OF_DECIMAL_OF_PARTICLE_LINE[iItem];

			if (numericalType == 1) {
				strFormat = CustomNumberFormat.getFomatForInt(lengthOfFormat);
			} else if (numericalType == 2) {
				strFormat = CustomNumberFormat.getFomatForFloat(lengthOfFormat, lengthOfDecimal);
			}

			formats[iItem] = new CustomNumberFormat(strFormat);
		}
		
		try {
			_logger.info("Start saving file : " + _filePath);

			// FileWriter replaces any existing file at this path.
			bw = new BufferedWriter(new FileWriter(_filePath));

			StringBuffer sb = new StringBuffer();

			int nParticles = model.getNumParticles();
			float[] coords = model.getCoords();
			String[] labelsFloat = model.getLabelsFloat();
			// Models read without variables (PAR, for one) have no float labels.
			int nItemsFloatOfModel = labelsFloat == null ? 0 : labelsFloat.length;
			model.getValuesInt();
			float[][] valuesFloat = model.getValuesFloat();
			model.getNumericalTypes();
			
			// First pass: the header must state how many lines follow, so the opaque particles are
			// counted before any line is written.
			int nParticlesToOutput = 0;
			for (int i = 0; i < nParticles; i++) {
				if (_particleDrawer.isOpaqueParticle(i)) {
					nParticlesToOutput++;
				}
			}
			
			// An index of -1 means the model has no such velocity variable, and that component is
			// then written as 0.
			int indexOfVelocityX = -1;
			int indexOfVelocityY = -1;
			int indexOfVelocityZ = -1;

			// The labels are compared case-insensitively, so velocityx also matches; if two labels
			// match the same component, the later one wins.
			for (int iFloat = 0; iFloat < nItemsFloatOfModel; iFloat++) {
				final String labelFloatOfModel = labelsFloat[iFloat];
				
				if (labelFloatOfModel.equalsIgnoreCase(LABEL_VELOCITY_X)) {
					indexOfVelocityX = iFloat;
				} else if (labelFloatOfModel.equalsIgnoreCase(LABEL_VELOCITY_Y)) {
					indexOfVelocityY = iFloat;
				} else if (labelFloatOfModel.equalsIgnoreCase(LABEL_VELOCITY_Z)) {
					indexOfVelocityZ = iFloat;
				}
			}

			String strFormatNumParticles = CustomNumberFormat.getFomatForInt(NUM_DIGITS_OF_NUM_PARTICLES);
			CustomNumberFormat formatNumParticles = new CustomNumberFormat(strFormatNumParticles);

			sb.setLength(0);
			sb.append(formatNumParticles.format(nParticlesToOutput)).append(Common.EOL);
			bw.write(sb.toString());

			// ix3 steps by 3 because coords holds the x, y and z of each particle back to back.
			for (int i = 0, ix3 = 0; i < nParticles; i++, ix3 += 3) {
				if (_particleDrawer.isOpaqueParticle(i)) {
					// The written ID is the model index, not a renumbered position; e.g. if only
					// particles 0 and 5 are opaque, the lines carry IDs 0 and 5.
					final int particleId = i;
					final int volumeId = 0;
					final float x = coords[ix3 + 0];
					final float y = coords[ix3 + 1];
					final float z = coords[ix3 + 2];
					float velocityX = 0.0f;
					float velocityY = 0.0f;
					float velocityZ = 0.0f;

					if (indexOfVelocityX >= 0) {
						velocityX = valuesFloat[indexOfVelocityX][particleId];
					}
					if (indexOfVelocityY >= 0) {
						velocityY = valuesFloat[indexOfVelocityY][particleId];
					}
					if (indexOfVelocityZ >= 0) {
						velocityZ = valuesFloat[indexOfVelocityZ][particleId];
					}

					sb.setLength(0);
					for (int iItem = 0; iItem < NUM_ITEMS_OF_PARTICLE_LINE; iItem++) {
						final String label = LABELS_OF_PARTICLE_LINE[iItem];
						final CustomNumberFormat format = formats[iItem];
						
						String str = "";

						// Coordinates are recognized through IOUtil's label checks; the other
						// labels are compared case-insensitively with the constants, and fields
						// with no source fall through to a zero of their kind.
						if (IOUtil.isCoordinateXLabel(label)) {
							str = format.format(x);
						} else if (IOUtil.isCoordinateYLabel(label)) {
							str = format.format(y);
						} else if (IOUtil.isCoordinateZLabel(label)) {
							str = format.format(z);
						} else if (label.equalsIgnoreCase(LABEL_PARTICLE_ID)) {
							str = format.format(particleId);
						} else if (label.equalsIgnoreCase(LABEL_VOLUME_ID)) {
							str = format.format(volumeId);
						} else if (label.equalsIgnoreCase(LABEL_VELOCITY_X)) {
							str = format.format(velocityX);
						} else if (label.equalsIgnoreCase(LABEL_VELOCITY_Y)) {
							str = format.format(velocityY);
						} else if (label.equalsIgnoreCase(LABEL_VELOCITY_Z)) {
							str = format.format(velocityZ);
						} else if (NUMERICAL_TYPES_OF_PARTICLE_LINE[iItem] == 1) {
							str = format.format(0);
						} else if (NUMERICAL_TYPES_OF_PARTICLE_LINE[iItem] == 2) {
							str = format.format(0.0f);
						}

						sb.append(str);
					}
					
					sb.append(Common.EOL);

					bw.write(sb.toString());
				}
			}
			
			_logger.info("Finish saving file : " + _filePath);
			
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}

		// bw stays null if the FileWriter could not be created, so there is nothing to close.
		if (bw != null) {
			try {
				bw.close();
			} catch (Exception e) {
				e.printStackTrace();
				isSuccess = false;
			}
		}
		return isSuccess;
	}

}
