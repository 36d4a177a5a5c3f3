/*
 * Reads triangle surface meshes from STL or PCH files, turns each mesh into a 3D grid of particle
 * buckets with ParticleGenerator, clears buckets where volumes overlap, and writes every remaining
 * bucket as one line of a text particle file. generate() runs five steps in a fixed order. Each
 * step runs only if no cancel has been requested and the previous step succeeded, and each fills
 * its own slice of the 0-to-1 progress range. The steps share per-volume state through the
 * bucket-array fields: generateParticles fills them, removeDuplication edits the state grids, and
 * saveParticles reads them. In merge mode, all input files are read into one mesh for volume 0,
 * and a triangle-to-file map later decides the volume ID written for each particle.
 */
package jp.fenmevel.java.generator.ParticleEditor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.ParticleEditor.resource.ResourceManager;
import jp.fenmevel.java.generator.ParticleEditor.util.Common;
import jp.fenmevel.java.generator.ParticleEditor.util.CustomNumberFormat;
import jp.fenmevel.java.generator.ParticleEditor.util.ParticleGenExecuter;
import jp.fenmevel.java.generator.ParticleEditor.util.PropertiesManager;
import jp.fenmevel.java.generator.ParticleEditor.util.SurfaceMesh;
import jp.fenmevel.java.generator.particleGeneratorVer2.engine.ParticleGenerator;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.ByteBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.FloatBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.IntBucketArray3D;
import jp.fenmevel.java.geometry.geometryUtil.ComputeNormalVectorOfTriangles;
import jp.fenmevel.java.geometry.geometryUtil.ExtractFaceGroup;
import jp.fenmevel.java.geometry.geometryUtil.MergeNodes;
import jp.fenmevel.java.io.modelFileManager.reader.PchFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.StlFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;

public class ParticleEditor {

	/**
	 * Progress weights of the five steps, applied in order by generate(); they add up to 1.0, so
	 * the steps together span 0 to 1, and a step with weight 0 leaves the progress where it was.
	 */
	private static final float PROGRESS_RATIO_GENERATE_PARTICLES = 0.50f;

	private static final float PROGRESS_RATIO_REMOVE_DUPLICATION = 0.20f;

	private static final float PROGRESS_RATIO_PROCESS_CUSTOM_PARTICLES = 0.00f;

	private static final float PROGRESS_RATIO_MAKE_PARTICLE_DATA = 0.00f;

	private static final float PROGRESS_RATIO_SAVE_PARTICLES = 0.30f;

	/**
	 * Builds a Properties object through setTestProperties and runs one generation with it; the
	 * boolean result of generate() is not used.
	 */
	public static void main(String[] args) {

		Properties properties = new Properties();
		ParticleEditor.setTestProperties(properties);
		ParticleEditor particleEditor = new ParticleEditor(properties);
		particleEditor.generate();

	}

	private static void setTestProperties(Properties properties) {

		properties.setProperty("OutputFilePath", "");

	}

	private Logger _logger = Logger.getLogger(ParticleEditor.class.getName());

	private PropertiesManager _propertiesManager;

	/**
	 * Number of volumes, read from the properties at the start of generateParticles; every
	 * per-volume array below is sized by it and indexed by volume ID 0 to n-1.
	 */
	private int _nVolumes;

	/**
	 * Position type string per volume, kept so removeDuplication and saveParticles can convert it
	 * with ParticleGenerator.toIntParticlePositionType.
	 */
	private String[] _particlePositionTypes;

	/**
	 * Bucket state grid per volume as returned by the generator; removeDuplication writes the
	 * empty state into the lower-priority volume, and saveParticles emits one particle for each
	 * bucket that is not empty.
	 */
	private ByteBucketArray3D[] _byteBucketArrays;

	/**
	 * Per-volume grids of normal components and distances; saveParticles writes 0 for a component
	 * whose grid is null.
	 */
	private FloatBucketArray3D[] _floatBucketArraysOfNormalVectorX;

	private FloatBucketArray3D[] _floatBucketArraysOfNormalVectorY;

	private FloatBucketArray3D[] _floatBucketArraysOfNormalVectorZ;

	private FloatBucketArray3D[] _floatBucketArraysOfDistanceFromSurfaceMesh;

	/**
	 * One map per volume, appended in volume order and keyed by serial bucket ID; saveParticles
	 * writes the size of the inner map as the number of neighbor face groups.
	 */
	private ArrayList<HashMap<Long, HashMap<Integer, float[]>>> _mapMultiNeighborFaceGroup;

	/**
	 * Nearest triangle ID per bucket, taken only from volume 0 in merge mode; its values index
	 * _mapTriangleIDToVolumeID.
	 */
	private IntBucketArray3D _intBucketArrayOfNearestElementID;

	/**
	 * Maps each triangle of the merged mesh to the index of the input file it came from; it is set
	 * only in merge mode.
	 */
	private int[] _mapTriangleIDToVolumeID;

	/**
	 * Volatile so that a cancel() from another thread is seen by the polling loops in
	 * generateParticles, removeDuplicationSub and saveParticles.
	 */
	private volatile boolean _isCanceled;

	/**
	 * Overall progress from 0 to 1, written as the steps run and returned by getProgress().
	 */
	private float _progress;

	/**
	 * Start, end and length of the current step's slice of the progress range, set by generate()
	 * before each step.
	 */
	private float _progressStepStart;

	private float _progressStepEnd;

	private float _progressStepLength;

	/**
	 * Start, end and length of the sub-slice for the current volume or volume pair inside the step
	 * slice.
	 */
	private float _progressLocalStart;

	private float _progressLocalEnd;

	private float _progressLocalLength;

	@SuppressWarnings("unused")
	private String _progressMessage1;

	@SuppressWarnings("unused")
	private String _progressMessage2;

	/**
	 * Shared setup run first by both public constructors through this(): it applies the global log
	 * level and clears the cancel flag and progress.
	 */
	private ParticleEditor() {

		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

	    _isCanceled = false;
	    _progress = 0;

	}

	/**
	 * Wraps the given properties; generate() checks PropertiesManager.isAvailable() before doing
	 * any work.
	 */
	public ParticleEditor(Properties properties) {

		this();

		_propertiesManager = new PropertiesManager(properties);

	}

	/**
	 * Same as the Properties constructor, but the PropertiesManager is built from a file path.
	 */
	public ParticleEditor(String filePath) {

		this();

		_propertiesManager = new PropertiesManager(filePath);

	}

	public PropertiesManager getPropertiesManager() {

		return _propertiesManager;

	}

	public static String getBuildNumber() {

		ResourceManager rm = ResourceManager.getInstance();
		return rm.getString("Product.buildNumber");

	}

	/**
	 * Only sets the flag; a running step notices it at its next poll, and generate() then returns
	 * false.
	 */
	public void cancel() {

		_isCanceled = true;

	}

	public float getProgress() {

		return _progress;

	}

	/**
	 * Runs the steps in order with these progress slices: generate particles 0 to 0.5, remove
	 * duplication 0.5 to 0.7, both empty steps at 0.7, and save 0.7 to 1.0. Returns false if the
	 * properties are unavailable, if any step fails, or if a cancel was requested.
	 */
	public boolean generate() {

		boolean isSuccess = true;

		if (_propertiesManager.isAvailable()) {

			_logger.info("Start generating particles.");

			if (!_isCanceled && isSuccess) {
				_progressStepStart = 0.0f;
				// Each step's end is computed from the previous step's end, so the slices chain
				// without gaps.
				_progressStepEnd = _progressStepStart + ParticleEditor.PROGRESS_RATIO_GENERATE_PARTICLES;
				_progressStepLength = _progressStepEnd - _progressStepStart;
				_progress = _progressStepStart;
				isSuccess = this.generateParticles();
			}

			if (!_isCanceled && isSuccess) {
				_progressStepStart = _progressStepEnd;
				_progressStepEnd = _progressStepStart + ParticleEditor.PROGRESS_RATIO_REMOVE_DUPLICATION;
				_progressStepLength = _progressStepEnd - _progressStepStart;
				_progress = _progressStepStart;
				isSuccess = this.removeDuplication();
			}

			if (!_isCanceled && isSuccess) {
				_progressStepStart = _progressStepEnd;
				_progressStepEnd = _progressStepStart + ParticleEditor.PROGRESS_RATIO_PROCESS_CUSTOM_PARTICLES;
				_progressStepLength = _progressStepEnd - _progressStepStart;
				_progress = _progressStepStart;
				isSuccess = this.processCustomParticles();
			}

			if (!_isCanceled && isSuccess) {
				_progressStepStart = _progressStepEnd;
				_progressStepEnd = _progressStepStart + ParticleEditor.PROGRESS_RATIO_MAKE_PARTICLE_DATA;
				_progressStepLength = _progressStepEnd - _progressStepStart;
				_progress = _progressStepStart;
				isSuccess = this.makeParticleData();
			}

			if (!_isCanceled && isSuccess) {
				_progressStepStart = _progressStepEnd;
				_progressStepEnd = _progressStepStart + ParticleEditor.PROGRESS_RATIO_SAVE_PARTICLES;
				_progressStepLength = _progressStepEnd - _progressStepStart;
				_progress = _progressStepStart;
				isSuccess = this.saveParticles();
			}

			// Progress is set to 1.0 whenever the properties were available, even after a failed
			// or canceled step.
			_progress = 1.0f;

			_logger.info("Finish generating particles.");

		}
		else {

			// The manager's error message is appended only when it is not null.
			String message = "### The properties is not available."
								+ Common.EOL
								+ ((_propertiesManager.getErrorMessage() != null) ? _propertiesManager.getErrorMessage() : "");
			_logger.info(message);

			isSuccess = false;

		}

		// A cancel overrides success even when every step finished.
		if (_isCanceled) isSuccess = false;

		return isSuccess;

	}

	/**
	 * For each volume, reads the mesh, translates it, configures a ParticleGenerator from the
	 * per-volume properties, waits for it while forwarding cancel and progress, and stores the
	 * resulting grids. Stops at the first volume that fails to read or generate.
	 */
	private boolean generateParticles() {

		boolean isSuccess = true;

		_nVolumes = _propertiesManager.getNumVolumes();
		boolean toMergeInputFiles = _propertiesManager.getToMergeInputFiles();
		String[] inputFilePaths = _propertiesManager.getInputFilePaths();
		String[] particleGenerationTypes = _propertiesManager.getParticleGenerationTypes();
		String[][] particleGenerationTypeOptions = _propertiesManager.getParticleGenerationTypeOptions();
		_particlePositionTypes = _propertiesManager.getParticlePositionTypes();
		int[] nLayersToAdd = _propertiesManager.getNumLayersToAdd();
		boolean[] useUnequalDistance = _propertiesManager.getUseUnequalDistance();
		float[] particleDistances = _propertiesManager.getParticleDistances();
		float[] particleDistancesX = _propertiesManager.getParticleDistancesX();
		float[] particleDistancesY = _propertiesManager.getParticleDistancesY();
		float[] particleDistancesZ = _propertiesManager.getParticleDistancesZ();
		float[] translationX = _propertiesManager.getTranslationX();
		float[] translationY = _propertiesManager.getTranslationY();
		float[] translationZ = _propertiesManager.getTranslationZ();
		boolean toOutputParFile = _propertiesManager.getToOutputParFile();
		boolean toGenerateHexMeshFile = _propertiesManager.getToGenerateHexMeshFile();
		float thresholdAngleToExtractFaceGroupByDegree =  _propertiesManager.getThresholdAngleToExtractFaceGroupByDegree();
		float ratioToChangeMethodToComputeDistance = _propertiesManager.getRatioToChangeMethodToComputeDistance();

		_byteBucketArrays = new ByteBucketArray3D[_nVolumes];
		_floatBucketArraysOfNormalVectorX = new FloatBucketArray3D[_nVolumes];
		_floatBucketArraysOfNormalVectorY = new FloatBucketArray3D[_nVolumes];
		_floatBucketArraysOfNormalVectorZ = new FloatBucketArray3D[_nVolumes];
		_floatBucketArraysOfDistanceFromSurfaceMesh = new FloatBucketArray3D[_nVolumes];
		_mapMultiNeighborFaceGroup = new ArrayList<HashMap<Long, HashMap<Integer, float[]>>>();

		for (int i = 0; i < _nVolumes; i++) {

			// The step slice is split evenly over the volumes; for example, a step length of 0.5
			// with 4 volumes gives volume 2 the slice 0.25 to 0.375.
			_progressLocalStart = _progressStepStart + _progressStepLength * i / _nVolumes;
			_progressLocalEnd = _progressLocalStart + _progressStepLength / _nVolumes;
			_progressLocalLength = _progressLocalEnd - _progressLocalStart;

			String inputFilePath = inputFilePaths[i];
			File fileInput = new File(inputFilePath);
			String particleGenerationType = particleGenerationTypes[i];
			boolean flgUnequalDistance = useUnequalDistance[i];
			float interval = 0.0f;
			float ratioXY = 1.0f;
			float ratioXZ = 1.0f;
			// With unequal distances, the X distance is the base interval and Y and Z are passed
			// as ratios to it; for example, X=0.01, Y=0.02 and Z=0.005 give ratioXY 2 and ratioXZ
			// 0.5.
			if (!flgUnequalDistance) {
				float distance = particleDistances[i];
				interval = distance;
			}
			else {
				float distanceX = particleDistancesX[i];
				float distanceY = particleDistancesY[i];
				float distanceZ = particleDistancesZ[i];
				interval = distanceX;
				ratioXY = distanceY / distanceX;
				ratioXZ = distanceZ / distanceX;
			}

			SurfaceMesh surfaceMesh = null;
			float[] coords = null;
			int[] connectivity = null;
			float[] normals = null;
			File dir = null;
			String outputFileNameStem = null;

			// In merge mode, volume 0 reads every input file into one mesh; the other volumes read
			// only their own file. Extensions are compared case-insensitively, and any other
			// extension fails the step.
			if (toMergeInputFiles && (i == 0)) {
				surfaceMesh = this.readSurfaceMeshFiles(inputFilePaths);
			}
			else if (inputFilePath.toUpperCase().endsWith((".stl").toUpperCase())) {
				surfaceMesh = this.readStlFile(fileInput);
			}
			else if (inputFilePath.toUpperCase().endsWith((".pch").toUpperCase())) {
				surfaceMesh = this.readPchFile(fileInput);
			}
			else {
				isSuccess = false;
			}

			if (surfaceMesh != null) {
				coords = surfaceMesh.getCoords();
				connectivity = surfaceMesh.getConnetctivity();
				normals = surfaceMesh.getNormals();
				// The output directory and file name stem come from the current input file; in
				// merge mode the stem gets "_merged" appended.
				dir = fileInput.getParentFile();
				outputFileNameStem = fileInput.getName();
				if (toMergeInputFiles && (i == 0)) {
					outputFileNameStem = outputFileNameStem + "_merged";
					_mapTriangleIDToVolumeID = surfaceMesh.getMapTriangleIDToVolumeID();
				}
			}
			else {
				isSuccess = false;
			}

			// Leaves before the coordinates are used, because coords is still null when reading
			// failed.
			if (!isSuccess) break;

			// Shifts every node by the volume's translation in place, stepping through the flat
			// x,y,z triples three at a time.
			for (int particleIDx3 = 0; particleIDx3 < coords.length; particleIDx3 += 3) {
				coords[particleIDx3 + 0] += translationX[i];
				coords[particleIDx3 + 1] += translationY[i];
				coords[particleIDx3 + 2] += translationZ[i];
			}

			ParticleGenerator particleGenerator =
					new ParticleGenerator
							(coords, connectivity, interval, dir, outputFileNameStem,
									particleGenerationType, ratioXY, ratioXZ);
			particleGenerator.setToSaveParFile(toOutputParFile);
			particleGenerator.setToGenerateHexMesh(toGenerateHexMeshFile);
			particleGenerator.setToShrinkSurface(false);
			particleGenerator.setNumberOfLayersToAdd(nLayersToAdd[i]);
			particleGenerator.setParticlePositionType(_particlePositionTypes[i]);

			// In merge mode the generator records the nearest triangle of each bucket, which
			// saveParticles maps back to an input file.
			if (toMergeInputFiles && (i == 0)) {
				particleGenerator.setToComputeNearestElementID(true);
				// The engine fills the nearest element IDs only in its relation step.
				particleGenerator.setToComputeRelationWithSurfacePatch(true, normals);
			}

			/*--------------------
			 * Options
			 --------------------*/
			if ((particleGenerationTypeOptions != null)
					&& (particleGenerationTypeOptions[i] != null)) {

				// Options are matched case-insensitively; null entries and unrecognized names are
				// skipped.
				for (int optionID = 0; optionID < particleGenerationTypeOptions[i].length; optionID++) {

					String option = particleGenerationTypeOptions[i][optionID];

					if (option != null) {

						if (option.equalsIgnoreCase("ComputeLevelSetInformation")) {

							particleGenerator.setToComputeRelationWithSurfacePatch(true, normals);

						}

						else if (option.equalsIgnoreCase("ChangeMethodToComputeDistance")) {

							// Converts the threshold angle from degrees to radians; for example,
							// 30 degrees becomes about 0.5236.
							float angleRadian = (float) (thresholdAngleToExtractFaceGroupByDegree * Math.PI / 180.0);
							// Groups triangles from their normals using the angle threshold, and
							// passes the groups and the distance ratio to the generator.
							ExtractFaceGroup faceGroupExtractor =
									new ExtractFaceGroup(coords, connectivity, normals, angleRadian);
							faceGroupExtractor.extract();
							int[] faceGroup = faceGroupExtractor.getFaceGroup();
							particleGenerator.setToChangeMethodToComputeDistance
									(true, faceGroup, ratioToChangeMethodToComputeDistance);

						}

						else if (option.equalsIgnoreCase("ReverseSurfaceMesh")) {

							particleGenerator.setToReverseSurfacePatch(true);

						}

						else if (option.equalsIgnoreCase("RemoveNegativeDistanceParticle")) {

							particleGenerator.setToRemoveNegativeDistanceParticles(true);

						}

					}

				}

			}

			ParticleGenExecuter executer = new ParticleGenExecuter(particleGenerator);

			// Polls about every 10 ms while the executer is alive, forwarding a cancel and mapping
			// the generator's own 0-to-1 progress into this volume's slice; for example, slice
			// 0.25 to 0.375 with generator progress 0.4 gives 0.3.
			while (executer.isAlive()) {

				if (_isCanceled)
					particleGenerator.cancel();

				float tmpProgress = particleGenerator.getProgress();
				_progress = _progressLocalStart + _progressLocalLength * tmpProgress;

				try {
					// An interruption of the sleep is swallowed, and polling continues.
					Thread.sleep(10);
				}
				catch (Exception e) {
				}

			}
			// Logs the volume index and input path, and stops processing any further volumes.
			if (!executer.isSuccess()) {
				_logger.severe("Failed to generate particle : "
								+ "volumeID=" + i
								+ " : "
								+ inputFilePath);
				isSuccess = false;
				break;
			}

			// Grids are stored at the volume index, so later steps can look them up by volume ID.
			_byteBucketArrays[i] = particleGenerator.getByteBucketArray3DOfBucketState();
			_floatBucketArraysOfNormalVectorX[i] = particleGenerator.getFloatBucketArray3DOfNormalVectorX();
			_floatBucketArraysOfNormalVectorY[i] = particleGenerator.getFloatBucketArray3DOfNormalVectorY();
			_floatBucketArraysOfNormalVectorZ[i] = particleGenerator.getFloatBucketArray3DOfNormalVectorZ();
			_floatBucketArraysOfDistanceFromSurfaceMesh[i] =
					particleGenerator.getFloatBucketArray3DOfDistanceFromSurfacePatch();

			if (toMergeInputFiles && (i == 0)) {
				_intBucketArrayOfNearestElementID = particleGenerator.getIntBucketArray3DOfNearestElementID();
			}

			// Appended in loop order, so the list index matches the volume ID used by
			// saveParticles.
			_mapMultiNeighborFaceGroup.add(particleGenerator.getMapMultiNeighborFaceGroup());

		}

		return isSuccess;

	}

	/**
	 * Reads an STL file, merges coincident nodes so that triangles share node indices, and
	 * computes one unit normal per triangle. Returns null and logs the path if reading fails.
	 */
	private SurfaceMesh readStlFile(File file) {

		SurfaceMesh surfaceMesh = null;
		StlFileReader stlReader = new StlFileReader(new FileEntity(file, null));
		stlReader.read();
		if (stlReader.isSuccess()) {
			float[] coordsRaw = stlReader.getCoords();
			int[] connectivityRaw = stlReader.getConnectivity();
			boolean toReuseConnectivity = true;
			MergeNodes mergeNodes = new MergeNodes(coordsRaw, connectivityRaw, toReuseConnectivity);
			mergeNodes.mergeNodes();
			float[] coords = mergeNodes.getMergedCoords();
			int[] connectivity = mergeNodes.getMergedConnectivity();
			boolean toNormalize = true;
			float[] normals = ComputeNormalVectorOfTriangles.getNormalVector(coords, connectivity, toNormalize);
			surfaceMesh = new SurfaceMesh(coords, connectivity, normals);
		}
		else {
			_logger.info("Failed to read file : " + file.getAbsolutePath());
		}

		return surfaceMesh;

	}

	/**
	 * Like readStlFile, but the PCH coordinates and connectivity are used as read, without merging
	 * nodes.
	 */
	private SurfaceMesh readPchFile(File file) {

		SurfaceMesh surfaceMesh = null;
		PchFileReader pchReader = new PchFileReader(new FileEntity(file, null));
		pchReader.read();
		if (pchReader.isSuccess()) {
			float[] coords = pchReader.getCoords();
			int[] connectivity = pchReader.getConnectivity();
			boolean toNormalize = true;
			float[] normals = ComputeNormalVectorOfTriangles.getNormalVector(coords, connectivity, toNormalize);
			surfaceMesh = new SurfaceMesh(coords, connectivity, normals);
		}
		else {
			_logger.info("Failed to read file : " + file.getAbsolutePath());
		}

		return surfaceMesh;

	}

	/**
	 * Reads every listed file, concatenates their nodes, triangles and normals, records the file
	 * index of each triangle, and merges coincident nodes across files. Returns null when the list
	 * is null or empty, or when any file fails or has an unknown extension.
	 */
	private SurfaceMesh readSurfaceMeshFiles(String[] filePaths) {

		boolean isSuccess = false;

		int nAxis = 3;
		int nVertices = 3;

		SurfaceMesh surfaceMesh = null;

		int nFiles = 0;
		float[][] coordsAll = null;
		int[][] connectivityAll = null;
		float[][] normalsAll = null;

		int[] mapTriangleIDToVolumeID = null;

		if ((filePaths != null) && (filePaths.length > 0)) {
			isSuccess = true;
			nFiles = filePaths.length;
			coordsAll = new float[nFiles][];
			connectivityAll = new int[nFiles][];
			normalsAll = new float[nFiles][];
			for (int i = 0; i < nFiles; i++) {
				String filePath = filePaths[i];
				File file = new File(filePath);
				float[] tmpCoords = null;
				int[] tmpConnectivity = null;
				float[] tmpNormals = null;
				if (filePath.toUpperCase().endsWith((".stl").toUpperCase())) {
					SurfaceMesh tmpSurfaceMesh = this.readStlFile(file);
					if (tmpSurfaceMesh == null) {
						isSuccess = false;
						break;
					}
					tmpCoords = tmpSurfaceMesh.getCoords();
					tmpConnectivity = tmpSurfaceMesh.getConnetctivity();
					tmpNormals = tmpSurfaceMesh.getNormals();
				}
				else if (filePath.toUpperCase().endsWith((".pch").toUpperCase())) {
					SurfaceMesh tmpSurfaceMesh = this.readPchFile(file);
					if (tmpSurfaceMesh == null) {
						isSuccess = false;
						break;
					}
					tmpCoords = tmpSurfaceMesh.getCoords();
					tmpConnectivity = tmpSurfaceMesh.getConnetctivity();
					tmpNormals = tmpSurfaceMesh.getNormals();
				}
				else {
					isSuccess = false;
					break;
				}
				coordsAll[i] = tmpCoords;
				connectivityAll[i] = tmpConnectivity;
				normalsAll[i] = tmpNormals;
			}
		}

		if (isSuccess) {

			int nNodesAll = 0;
			int nTrianglesAll = 0;

			// Totals are needed first to size the combined arrays, at three values per node and
			// three indices per triangle.
			for (int i = 0; i < nFiles; i++) {
				nNodesAll += coordsAll[i].length / nAxis;
				nTrianglesAll += connectivityAll[i].length / nVertices;
			}

			float[] coordsRaw = new float[nNodesAll * nAxis];
			int[] connectivityRaw = new int[nTrianglesAll * nVertices];
			float[] normals = new float[nTrianglesAll * nAxis];
			mapTriangleIDToVolumeID = new int[nTrianglesAll];

			int offsetCoord = 0;
			int offsetConnectivity = 0;
			int offsetNormals = 0;
			int offsetMap = 0;

			int sumNumNodes = 0;

			for (int i = 0; i < nFiles; i++) {

				float[] tmpCoords = coordsAll[i];
				int[] tmpConnectivity = connectivityAll[i];
				float[] tmpNormals = normalsAll[i];

				int tmpNumNodes = tmpCoords.length / nAxis;
				// The triangle count comes from the normals, which hold one x,y,z triple per
				// triangle.
				int tmpNumTriangles = tmpNormals.length / nAxis;

				for (int j = 0; j < tmpCoords.length; j++) {
					coordsRaw[offsetCoord + j] = tmpCoords[j];
				}

				for (int j = 0; j < tmpConnectivity.length; j++) {
					// Node indices are shifted by the nodes of the earlier files; for example, if
					// file 0 has 100 nodes, index 5 in file 1 becomes 105.
					connectivityRaw[offsetConnectivity + j] = tmpConnectivity[j] + sumNumNodes;
				}

				for (int j = 0; j < tmpNormals.length; j++) {
					normals[offsetNormals + j] = tmpNormals[j];
				}

				// Every triangle of file i is tagged with i, in the same order as the concatenated
				// connectivity.
				for (int j = 0; j < tmpNumTriangles; j++) {
					mapTriangleIDToVolumeID[offsetMap + j] = i;
				}

				sumNumNodes += tmpNumNodes;
				offsetCoord += tmpCoords.length;
				offsetConnectivity += tmpConnectivity.length;
				offsetNormals += tmpNormals.length;
				offsetMap += tmpNumTriangles;

			}

			// The normals and the triangle map keep the concatenated triangle order and are used
			// unchanged with the merged connectivity.
			boolean toReuseConnectivity = true;
			MergeNodes mergeNodes = new MergeNodes(coordsRaw, connectivityRaw, toReuseConnectivity);
			mergeNodes.mergeNodes();

			float[] coords = mergeNodes.getMergedCoords();
			int[] connectivity = mergeNodes.getMergedConnectivity();

			surfaceMesh = new SurfaceMesh(coords, connectivity, normals);
			surfaceMesh.setMapTriangleIDToVolumeID(mapTriangleIDToVolumeID);

		}

		return surfaceMesh;

	}

	/**
	 * For every unordered pair of volumes, removes from one volume the buckets covered by the
	 * other volume's particles, choosing the winner by priority. It returns true even when
	 * removeDuplicationSub returns early on cancel.
	 */
	private boolean removeDuplication() {

		boolean isSuccess = true;

		int[] volumePriority = _propertiesManager.getVolumePriority();


		/*--------------------
		 * Preparation
		 * that is, counting the number of pairs to be processed.
		--------------------*/
		int count = 0;
		// Each unordered pair is visited once, and each gets an equal share of the step's
		// progress. For example, 4 volumes give 6 pairs of 0.2 / 6 each.
		int nPairs = _nVolumes * (_nVolumes - 1) / 2;
		_progressLocalLength = _progressStepLength / nPairs;

		for (int iA = 0; iA < _nVolumes; iA++) {
			int priorityA = volumePriority[iA];
			ByteBucketArray3D bucketA = _byteBucketArrays[iA];
			String positionTypeA = _particlePositionTypes[iA];
			for (int iB = iA + 1; iB < _nVolumes; iB++) {
				_progressLocalStart = _progressStepStart + _progressLocalLength * count;
				_progressLocalEnd = _progressLocalStart + _progressLocalLength;
				count++;
				int priorityB = volumePriority[iB];
				ByteBucketArray3D bucketB = _byteBucketArrays[iB];
				String positionTypeB = _particlePositionTypes[iB];
				// The higher-priority volume keeps the overlap; on equal priority the
				// lower-indexed volume A wins.
				if (priorityA >= priorityB) {
					this.removeDuplicationSub(bucketA, positionTypeA, bucketB, positionTypeB);
				}
				else {
					this.removeDuplicationSub(bucketB, positionTypeB, bucketA, positionTypeA);
				}
			}
		}

		return isSuccess;

	}

	/**
	 * Walks every non-empty bucket of A, gets the physical range its particle covers for A's
	 * position type, converts that range to a bucket index range in B for B's position type, and
	 * sets those B buckets to the empty state. A is never changed. Returns early on cancel.
	 */
	private void removeDuplicationSub(ByteBucketArray3D bucketA, String positionTypeA,
										ByteBucketArray3D bucketB, String positionTypeB) {

		int nBucketsXA = bucketA.getNumBucketsX();
		int nBucketsYA = bucketA.getNumBucketsY();
		int nBucketsZA = bucketA.getNumBucketsZ();

		int positionTypeAInt =
				ParticleGenerator.toIntParticlePositionType(positionTypeA);
		int positionTypeBInt =
				ParticleGenerator.toIntParticlePositionType(positionTypeB);

		float[] rangeOfParticleInA = new float[6];
		int[] rangeOfBucketInB = new int[6];

		long count = 0L;
		// The 1L factor makes the product long, so a large grid does not overflow int.
		long nBuckets = 1L * nBucketsXA * nBucketsYA * nBucketsZA;

		for (int kA = 0; kA < nBucketsZA; kA++) {
			for (int jA = 0; jA < nBucketsYA; jA++) {
				for (int iA = 0; iA < nBucketsXA; iA++) {

					byte stateA = bucketA.getBucketState(iA, jA, kA);

					if (_isCanceled)
						return;

					// Progress moves through the pair's slice by the fraction of A's buckets
					// visited; for example, bucket 500 of 1000 in slice 0.5 to 0.533 gives about
					// 0.517.
					_progress = _progressLocalStart + _progressLocalLength * count / nBuckets;
					count++;

					// State 11 marks a bucket that holds no particle
					if (stateA == 11)
						continue;

					// Both calls must succeed; if either returns false, no B range is computed,
					// and the bucket is skipped.
					if (bucketA.getRangeOfParticle(iA, jA, kA, rangeOfParticleInA, positionTypeAInt) &&
							bucketB.getCorrespondingIndexRange(rangeOfParticleInA, rangeOfBucketInB, positionTypeBInt)) {

						int xIntMinB = rangeOfBucketInB[0];
						int yIntMinB = rangeOfBucketInB[1];
						int zIntMinB = rangeOfBucketInB[2];
						int xIntMaxB = rangeOfBucketInB[3];
						int yIntMaxB = rangeOfBucketInB[4];
						int zIntMaxB = rangeOfBucketInB[5];

						for (int kB = zIntMinB; kB <= zIntMaxB; kB++) {
							for (int jB = yIntMinB; jB <= yIntMaxB; jB++) {
								for (int iB = xIntMinB; iB <= xIntMaxB; iB++) {
									byte stateB = bucketB.getBucketState(iB, jB, kB);
									// Only buckets not already in the empty state are written.
									if (stateB != 11) {
										bucketB.setBucketState_DivideIfNeeded(iB, jB, kB, (byte) 11);
									}
								}
							}
						}

					}

				}
			}
		}

	}

	/**
	 * Does no work and returns true; its progress weight is 0, so progress stays in place.
	 */
	private boolean processCustomParticles() {

		boolean isSuccess = true;

		return isSuccess;

	}

	/**
	 * Also a no-op that returns true with a progress weight of 0.
	 */
	private boolean makeParticleData() {

		boolean isSuccess = true;

		return isSuccess;

	}

	/**
	 * Makes two passes over the same buckets: the first counts the particles that will be written,
	 * and the second writes them. This lets a <NumParticles> placeholder in the header lines be
	 * filled before any particle line. The column layout comes from the labels and formats in the
	 * properties. Any exception makes the result false, and the writer is closed afterward.
	 */
	private boolean saveParticles() {

		boolean isSuccess = true;

		BufferedWriter bw = null;

		StringBuffer sb = new StringBuffer();
		StringBuffer sbLog = new StringBuffer();

		String outputFilePath = _propertiesManager.getOutputFilePath();

		// IDs in the file are 1-based: volume index 0 is written as 1, and the first particle as
		// 1.
		final int START_OF_VOLUME_ID = 1;
		final int START_OF_PARTICLE_ID = 1;

		try {

			File fileOutput = new File(outputFilePath);
			File dir = fileOutput.getParentFile();
			// Creates missing parent directories when the path has a parent.
			if (dir != null) {
				dir.mkdirs();
			}

			bw = new BufferedWriter(new FileWriter(fileOutput));

			CustomNumberFormat formatOfNumParticles = _propertiesManager.getFormatOfNumParticles();
			String[] linesBeforeParticle = _propertiesManager.getLinesBeforeParticle();
			String[] linesAfterParticle = _propertiesManager.getLinesAfterParticle();
			int nItemsOfParticleLine = _propertiesManager.getNumItemsOfParticleLine();
			String[] labelsOfParticleLine = _propertiesManager.getLabelsOfParticleLine();
			CustomNumberFormat[] numberFormats = _propertiesManager.getNumberFormatsOfParticleLine();

			int[][] valuesOfVolumeInt = _propertiesManager.getValuesOfVolumeInt();
			float[][] valuesOfVolumeFloat = _propertiesManager.getValuesOfVolumeFloat();
			double[][] valuesOfVolumeDouble = _propertiesManager.getValuesOfVolumeDouble();

			// The output box is read as xMin, xMax, yMin, yMax, zMin, zMax, and a particle on a
			// bound is kept.
			float[] rangeOfOutput = _propertiesManager.getRangeOfOutput();
			float rangeXMin = rangeOfOutput[0];
			float rangeXMax = rangeOfOutput[1];
			float rangeYMin = rangeOfOutput[2];
			float rangeYMax = rangeOfOutput[3];
			float rangeZMin = rangeOfOutput[4];
			float rangeZMax = rangeOfOutput[5];

			// Gives the order in which volumes are written; particle IDs run consecutively in that
			// order.
			int[] volumeOrder = _propertiesManager.getVolumeOrder();

			boolean toMergeInputFiles = _propertiesManager.getToMergeInputFiles();

			/*--- Search index of each item ---*/
			int indexOfParticleID = -1;
			int indexOfVolumeID = -1;
			int indexOfCoordinateX = -1;
			int indexOfCoordinateY = -1;
			int indexOfCoordinateZ = -1;
			int indexOfNormalVectorX = -1;
			int indexOfNormalVectorY = -1;
			int indexOfNormalVectorZ = -1;
			int indexOfDistanceFromSurfaceMesh = -1;
			int indexOfNumNeighborFaceGroups = -1;
			// Maps each known label to its column index; a label that is never found stays -1 and
			// matches no column. If a label repeats, its last column wins.
			for (int i = 0; i < nItemsOfParticleLine; i++) {
				String label = labelsOfParticleLine[i];
				if (label != null) {
					if (label.equals("ParticleID")) {
						indexOfParticleID = i;
					}
					else if (label.equals("VolumeID")) {
						indexOfVolumeID = i;
					}
					else if (label.equals("CoordinateX")) {
						indexOfCoordinateX = i;
					}
					else if (label.equals("CoordinateY")) {
						indexOfCoordinateY = i;
					}
					else if (label.equals("CoordinateZ")) {
						indexOfCoordinateZ = i;
					}
					else if (label.equals("NormalVectorX")) {
						indexOfNormalVectorX = i;
					}
					else if (label.equals("NormalVectorY")) {
						indexOfNormalVectorY = i;
					}
					else if (label.equals("NormalVectorZ")) {
						indexOfNormalVectorZ = i;
					}
					else if (label.equals("DistanceFromSurfaceMesh")) {
						indexOfDistanceFromSurfaceMesh = i;
					}
					else if (label.equals("NumberOfNeighborFaceGroups")) {
						indexOfNumNeighborFaceGroups = i;
					}
				}
			}

			/*--- Loop of LOOP_COUNT and LOOP_OUTPUT ---*/
			long nParticlesToOutput = 0L;
			final int LOOP_COUNT = 0;
			final int LOOP_OUTPUT = 1;
			// Labeled so a cancel inside the bucket loops can leave both passes at once.
			loopCountOutput:
			for (int loop = 0; loop < 2; loop++) {

				/*--- Write header info (if loop is LOOP_OUTPUT) ---*/
				if (loop == LOOP_OUTPUT) {
					sb.setLength(0);
					StringBuffer sbLine = new StringBuffer();

					for (int i = 0; i < linesBeforeParticle.length; i++) {
						sbLine.setLength(0);
						sbLine.append(linesBeforeParticle[i]);
						// Only the first <NumParticles> in a line is replaced; for example, "N
						// <NumParticles>" with 1200 particles becomes "N " followed by 1200 in the
						// configured format.
						int indexNumParticles = sbLine.indexOf("<NumParticles>");
						if (indexNumParticles >= 0) {
							int lengthReplace = "<NumParticles>".length();
							String strNumParticles = formatOfNumParticles.format((long) nParticlesToOutput);
							sbLine.replace(indexNumParticles, indexNumParticles + lengthReplace, strNumParticles);
						}
						sb.append(sbLine).append(Common.EOL);
					}

					if (sb.length() > 0) {
						bw.write(sb.toString());
					}
				}

				/*--- Setting ---*/
				long countParticle = 0L;
				long progressIncrement = 0L;
				long progressThreshold = 0L;
				// progress
				if (loop == LOOP_OUTPUT) {
					// Logs about every 10% of the counted particles; for example, 1000 particles
					// give an increment of 100, with the first log at particle 101.
					progressIncrement = (long) ((nParticlesToOutput) * 0.1);
					progressThreshold = progressIncrement;
				}

				/*--- Loop of the volumes ---*/
				for (int i = 0; i < _nVolumes; i++) {

					// volumeOrder holds a volume index, which selects all of that volume's grids
					// and per-volume values.
					int volumeID = volumeOrder[i];

					ByteBucketArray3D bucketArray = _byteBucketArrays[volumeID];
					int nBucketsX = bucketArray.getNumBucketsX();
					int nBucketsY = bucketArray.getNumBucketsY();
					int nBucketsZ = bucketArray.getNumBucketsZ();

					FloatBucketArray3D bucketArrayNormalVectorX = _floatBucketArraysOfNormalVectorX[volumeID];
					FloatBucketArray3D bucketArrayNormalVectorY = _floatBucketArraysOfNormalVectorY[volumeID];
					FloatBucketArray3D bucketArrayNormalVectorZ = _floatBucketArraysOfNormalVectorZ[volumeID];
					FloatBucketArray3D bucketArrayDistanceFromSurfaceMesh = _floatBucketArraysOfDistanceFromSurfaceMesh[volumeID];
					HashMap<Long, HashMap<Integer, float[]>> mapMultiNeighborFaceGroup =
							_mapMultiNeighborFaceGroup.get(volumeID);

					boolean positionTypeCenter = false;
					boolean positionTypeVertex = false;
					int particlePositionTypeInt
							= ParticleGenerator.toIntParticlePositionType(_particlePositionTypes[volumeID]);
					// 1000 : center, 2000 : vertex
					if (particlePositionTypeInt == 1000)
						positionTypeCenter = true;
					else if (particlePositionTypeInt == 2000)
						positionTypeVertex = true;

					/*--- Loop of the buckets ---*/
					for (int iZ = 0; iZ < nBucketsZ; iZ++) {
						for (int iY = 0; iY < nBucketsY; iY++) {
							for (int iX = 0; iX < nBucketsX; iX++) {

								if (_isCanceled)
									break loopCountOutput;

								byte state = bucketArray.getBucketState(iX, iY, iZ);

								if (state == 11)
									continue;

								// The serial bucket ID is the key into the neighbor face group
								// map.
								long serialId = bucketArray.getSerialBucketID(iX, iY, iZ);

								float x = 0.0f;
								float y = 0.0f;
								float z = 0.0f;
								float normalX = 0.0f;
								float normalY = 0.0f;
								float normalZ = 0.0f;
								float distanceFromSurfaceMesh = 0.0f;
								int volumeIDToOutput = START_OF_VOLUME_ID + volumeID;
								int nNeighborFaceGroups = 1;

								/*--- Get scalar value of item ---*/

								// --- position (coordinates) ---
								// Type : center
								if (positionTypeCenter) {
									x = bucketArray.getCoordinateXOfCenterOfBucket(iX);
									y = bucketArray.getCoordinateYOfCenterOfBucket(iY);
									z = bucketArray.getCoordinateZOfCenterOfBucket(iZ);
								}
								// Type : vertex
								else if (positionTypeVertex) {
									x = bucketArray.getCoordinateXOfLowerCornerOfBucket(iX);
									y = bucketArray.getCoordinateYOfLowerCornerOfBucket(iY);
									z = bucketArray.getCoordinateZOfLowerCornerOfBucket(iZ);
								}

								// Skip the processing of this particle if the position is out of the output range.
								if ((x < rangeXMin) || (x > rangeXMax)
										|| (y < rangeYMin) || (y > rangeYMax)
										|| (z < rangeZMin) || (z > rangeZMax))
									continue;

								// --- normal vector ---
								if (bucketArrayNormalVectorX != null) {
									normalX = bucketArrayNormalVectorX.getBucketState(iX, iY, iZ);
								}
								if (bucketArrayNormalVectorY != null) {
									normalY = bucketArrayNormalVectorY.getBucketState(iX, iY, iZ);
								}
								if (bucketArrayNormalVectorZ != null) {
									normalZ = bucketArrayNormalVectorZ.getBucketState(iX, iY, iZ);
								}

								// --- distance from surface mesh
								if (bucketArrayDistanceFromSurfaceMesh != null) {
									distanceFromSurfaceMesh =
											bucketArrayDistanceFromSurfaceMesh.getBucketState(iX, iY, iZ);
								}

								// When merging some mesh files into a single particles file,
								// find the volumeID of the nearest triangle 
								// from each original volume, and convert into a group number.
								if (toMergeInputFiles) {
									// In merge mode, the written volume ID is the 1-based index of
									// the input file that owns the bucket's nearest triangle,
									// instead of the loop's volume.
									int triangleID = _intBucketArrayOfNearestElementID.getBucketState(iX, iY, iZ);
									volumeIDToOutput = START_OF_VOLUME_ID + _mapTriangleIDToVolumeID[triangleID];
								}

								// A bucket with no entry in the map keeps the default count of 1.
								if (mapMultiNeighborFaceGroup != null) {
									HashMap<Integer, float[]> tmpMap =
											mapMultiNeighborFaceGroup.get(serialId);
									if (tmpMap != null) {
										nNeighborFaceGroups = tmpMap.size();
									}
								}


								/*--- Write particle info (if loop is LOOP_OUTPUT) ---*/
								if (loop == LOOP_OUTPUT) {

									// progress
									_progress = _progressStepStart;
									// Progress moves through the save slice by the share of
									// counted particles already written.
									_progress += _progressStepLength * countParticle / nParticlesToOutput;
									if (countParticle > progressThreshold) {
										sbLog.setLength(0);
										sbLog.append("progress : ")
												.append(countParticle).append(" / ").append(nParticlesToOutput);
										// The percentage uses integer division, so 333 of 1000
										// logs 33%.
										sbLog.append(" : ").append(100L * countParticle / nParticlesToOutput).append("%");
										_logger.info(sbLog.toString());
										progressThreshold += progressIncrement;
									}

									sb.setLength(0);
									for (int itemID = 0; itemID < nItemsOfParticleLine; itemID++) {

										CustomNumberFormat numberFormat = numberFormats[itemID];

										if (itemID == indexOfParticleID) {
											sb.append(numberFormat.format(START_OF_PARTICLE_ID + countParticle));
										}
										else if (itemID == indexOfVolumeID) {
											sb.append(numberFormat.format(volumeIDToOutput));
										}
										else if (itemID == indexOfCoordinateX) {
											sb.append(numberFormat.format(x));
										}
										else if (itemID == indexOfCoordinateY) {
											sb.append(numberFormat.format(y));
										}
										else if (itemID == indexOfCoordinateZ) {
											sb.append(numberFormat.format(z));
										}
										else if (itemID == indexOfNormalVectorX) {
											sb.append(numberFormat.format(normalX));
										}
										else if (itemID == indexOfNormalVectorY) {
											sb.append(numberFormat.format(normalY));
										}
										else if (itemID == indexOfNormalVectorZ) {
											sb.append(numberFormat.format(normalZ));
										}
										else if (itemID == indexOfDistanceFromSurfaceMesh) {
											sb.append(numberFormat.format(distanceFromSurfaceMesh));
										}
										else if (itemID == indexOfNumNeighborFaceGroups) {
											sb.append(numberFormat.format(nNeighborFaceGroups));
										}
										else {
											int numericalType = numberFormat.getNumericalType();
											if (numericalType == CustomNumberFormat.NUMERICAL_TYPE_INT) {
												int value = valuesOfVolumeInt[itemID][volumeID];
												sb.append(numberFormat.format(value));
											}
											else if (numericalType == CustomNumberFormat.NUMERICAL_TYPE_FLOAT) {
												float value = valuesOfVolumeFloat[itemID][volumeID];
												sb.append(numberFormat.format(value));
											}
											else if (numericalType == CustomNumberFormat.NUMERICAL_TYPE_DOUBLE) {
												double value = valuesOfVolumeDouble[itemID][volumeID];
												sb.append(numberFormat.format(value));
											}
										}

									}
									sb.append(Common.EOL);
									bw.write(sb.toString());
								}

								// Counted only for particles that pass the empty-state and range
								// tests, so both passes give the same count and IDs.
								countParticle++;

							} // iX
						} // iY
					} // iZ

				} // end loop volumes

				/*--- In COUNT loop, the number of particles is recorded.
				 *--- In OUTPUT loop, write footer information into the file.
				 */
				if (loop == LOOP_COUNT) {
					// The count from the first pass fills <NumParticles> and scales the progress
					// in the second pass.
					nParticlesToOutput = countParticle;
				}

				// Write footer info if loop is LOOP_OUTPUT
				if (loop == LOOP_OUTPUT) {
					sb.setLength(0);
					StringBuffer sbLine = new StringBuffer();
					for (int i = 0; i < linesAfterParticle.length; i++) {
						sbLine.setLength(0);
						sbLine.append(linesAfterParticle[i]);
						int indexNumParticles = sbLine.indexOf("<NumParticles>");
						if (indexNumParticles >= 0) {
							int lengthReplace = "<NumParticles>".length();
							String strNumParticles = formatOfNumParticles.format((long) nParticlesToOutput);
							sbLine.replace(indexNumParticles, indexNumParticles + lengthReplace, strNumParticles);
						}
						sb.append(sbLine).append(Common.EOL);
					}
					if (sb.length() > 0) {
						bw.write(sb.toString());
					}
				}

			} // end COUNT and OUTPUT loop

		}
		catch (Exception e) {
			_logger.info("Error occured in saving particle file.");
			isSuccess = false;
		}

		// Closing happens outside the try block, so the writer is also closed after an error; a
		// failure while closing also makes the result false.
		if (bw != null) {
			try {
				bw.close();
			}
			catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}

		return isSuccess;

	}

}
