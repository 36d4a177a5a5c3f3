/*
 * Computes the minimum, maximum, mean and standard deviation of one quantity, chosen by label,
 * over the particles that a criterion ParticleDrawer reports as opaque, and writes them as a
 * comma-separated row through IOUtil.writeStringToFile. The values may come from another model
 * with the same particle count, in which case the drawer's opacity selects particles by index in
 * that model. The four-argument constructor measures the drawer's own model. Without append mode a
 * header block precedes the row, so one call without append followed by calls with it builds one
 * table with a row per model file.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.File;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleDrawer;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class ParticleStatisticsCalculator {

	private static final int NUM_DIMENSION = 3;
	
	private Logger _logger = Logger.getLogger(this.getClass().getName());

	private ParticleDrawer _particleDrawerCriterion;
	private ParticleModel _particleModelToCalculate;
	private String _label;
	private String _filePath;
	private boolean _isAppendMode;

	public ParticleStatisticsCalculator(String filePath,
									String label,
									ParticleDrawer particleDrawer,
									ParticleModel particleModel,
									boolean isAppendMode) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_filePath = filePath;

		_label = label;
		_particleDrawerCriterion = particleDrawer;
		_particleModelToCalculate = particleModel;

		_isAppendMode = isAppendMode;
	}

	/**
	 * Measures the drawer's own model, so the selection and the values come from the same model.
	 */
	public ParticleStatisticsCalculator(String filePath,
									String label,
									ParticleDrawer particleDrawer,
									boolean isAppendMode) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_filePath = filePath;

		_label = label;
		_particleDrawerCriterion = particleDrawer;
		_particleModelToCalculate = particleDrawer.getModel();

		_isAppendMode = isAppendMode;
	}

	public void calculate() {
		if (_label == null || _label.length() == 0) {
			_logger.warning("Variable label is not specified.");
			return;
		}
		
		StringBuffer sb = new StringBuffer();

		ParticleModel particleModelCriterion = _particleDrawerCriterion.getModel();

		int nParticles = particleModelCriterion.getNumParticles();
		int nParticleToCalculate = 0;

		for (int iParticle = 0; iParticle < nParticles; iParticle++) {
			if (_particleDrawerCriterion.isOpaqueParticle(iParticle)) {
				nParticleToCalculate++;
			}
		}

		String pathCriterion = particleModelCriterion.getFilePath();
		String pathToCalculate = _particleModelToCalculate.getFilePath();

		// Particles are matched by index, so when the counts differ the run ends after writing a
		// note with both counts and paths instead of statistics.
		if (nParticles != _particleModelToCalculate.getNumParticles()) {
			int tmpNumParticles = _particleModelToCalculate.getNumParticles();

			sb.append("Mismatch of number of particles" + Common.EOL);
			sb.append("Number of particles : " + nParticles + " : file=" + pathCriterion + Common.EOL);
			sb.append("Number of particles : " + tmpNumParticles + " : file=" + pathToCalculate + Common.EOL);
			sb.append(Common.EOL);

			IOUtil.writeStringToFile(_filePath, sb.toString(), _isAppendMode);

			return;
		}

		float[] coords = _particleModelToCalculate.getCoords();
		String[] labelsInt = _particleModelToCalculate.getLabelsInt();
		int nItemsInt = labelsInt.length;
		String[] labelsFloat = _particleModelToCalculate.getLabelsFloat();
		int nItemsFloat = labelsFloat.length;
		int[][] valuesInt = _particleModelToCalculate.getValuesInt();
		float[][] valuesFloat = _particleModelToCalculate.getValuesFloat();
		_particleModelToCalculate.getNumericalTypes();

		boolean isCoordinateX = IOUtil.isCoordinateXLabel(_label);
		boolean isCoordinateY = IOUtil.isCoordinateYLabel(_label);
		boolean isCoordinateZ = IOUtil.isCoordinateZLabel(_label);

		boolean isIntValue = false;
		boolean isFloatValue = false;

		int indexOfValue = -1;

		for (int iItem = 0; iItem < nItemsInt; iItem++) {
			if (_label.equals(labelsInt[iItem])) {
				isIntValue = true;
				indexOfValue = iItem;
				break;
			}
		}

		for (int iItem = 0; iItem < nItemsFloat; iItem++) {
			if (_label.equals(labelsFloat[iItem])) {
				isFloatValue = true;
				indexOfValue = iItem;
				break;
			}
		}

		double min = 0.0;
		double max = 0.0;
		double sum = 0.0;
		double sumSquare = 0.0;
		int count = 0;

		// Coordinate labels are checked before variables; a label that names no coordinate or
		// variable leaves value at 0.0, so each selected particle then adds a zero.
		for (int iParticle = 0; iParticle < nParticles; iParticle++) {
			if (_particleDrawerCriterion.isOpaqueParticle(iParticle)) {
				double value = 0.0;

				if (isCoordinateX) {
					value = coords[iParticle * NUM_DIMENSION + 0];
				} else if (isCoordinateY) {
					value = coords[iParticle * NUM_DIMENSION + 1];
				} else if (isCoordinateZ) {
					value = coords[iParticle * NUM_DIMENSION + 2];
				} else if (isIntValue) {
					value = valuesInt[indexOfValue][iParticle];
				} else if (isFloatValue) {
					value = valuesFloat[indexOfValue][iParticle];
				}

				// The first selected value seeds min and max, so the 0.0 initial values never
				// enter the comparison.
				if (count == 0) {
					min = value;
					max = value;
					sum = value;
					sumSquare = value * value;
				} else {
					if (min > value) {
						min = value;
					}
					if (max < value) {
						max = value;
					}
					sum += value;
					sumSquare += (value * value);
				}

				count++;
			}
		}

		if (!_isAppendMode) {
			sb.append("NumParticles," + nParticles + Common.EOL);
			sb.append("NumParticlesToDisplay," + nParticleToCalculate + Common.EOL);
			sb.append("Label," + _label + Common.EOL);
			sb.append("\"FileName\",\"Min\",\"Max\",\"Mean\",\"StandardDeviation\"" + Common.EOL);
		}

		// Only the file name of the measured model, without its directory, goes in the first
		// column.
		File file = new File(pathToCalculate);

		sb.append(file.getName() + ",");

		if (count > 0) {
			if (isIntValue) {
				// Integer variables print their minimum and maximum without a fraction.
				sb.append((int) min + ",");
				sb.append((int) max + ",");
			} else {
				sb.append(min + ",");
				sb.append(max + ",");
			}

			double mean = sum / count;
			// Population standard deviation from the running sums, sqrt(sumSquare/count - mean^2),
			// with a negative result from rounding clamped to 0; e.g. values 1, 2, 3 give mean 2
			// and sqrt(14/3 - 4) ≈ 0.816.
			double standardDeviation = Math.sqrt(Math.max(0.0, sumSquare / count - mean * mean));

			sb.append(mean + ",");
			sb.append(standardDeviation + ",");
		} else {
			// With no selected particle, each statistic is written as an underscore so the row
			// keeps the same columns as the header.
			sb.append("_,");
			sb.append("_,");
			sb.append("_,");
			sb.append("_,");
		}

		sb.append(Common.EOL);

		IOUtil.writeStringToFile(_filePath, sb.toString(), _isAppendMode);
	}

}
