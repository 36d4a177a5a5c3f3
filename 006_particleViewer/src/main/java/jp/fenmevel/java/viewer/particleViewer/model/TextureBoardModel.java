/*
 * Holds a set of bars with evaluation-point data across processes and steps, plus the chart images
 * drawn for them. setValues takes the geometry and a five-level data array indexed by process,
 * step, bar, evaluation point and label. From these it derives per-label ranges, empty image
 * slots, image labels, a bounding box, bar lengths and per-bar image widths, and it has to run
 * before anything that reads those arrays. createImage then fills the image slots through View2D
 * using the sizes fixed there. The Model interface is implemented without particle data: the
 * coordinate, normal and surface getters return null and the distance getter returns 0.
 */
package jp.fenmevel.java.viewer.particleViewer.model;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import jp.fenmevel.java.viewer.particleViewer.ui.View2D;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class TextureBoardModel implements Model {

    // Default size of an image
    public static final int DEFAULT_IMAGE_WIDTH = 1000;
    /**
     * Every chart starts at this height. Widths come from DEFAULT_IMAGE_WIDTH scaled by bar length
     * plus LABEL_WIDTH, as computed at the end of setValues.
     */
    public static final int DEFAULT_IMAGE_HEIGHT = 600;
    // Extra width added to each image width
    public static final int LABEL_WIDTH = 96;

    // Geometry data
    private int _nProcesses;
    /**
     * Step count per process, so the step dimension of every per-step array below can differ from
     * one process to the next.
     */
    private int[] _nSteps;
    private int _nBars;
    private int[] _barID;
    private String[] _elementSet;
    private float[][] _p0;
    private float[][] _p1;
    private float[][] _v1;
    private float[][] _v2;
    /**
     * Indexed by process, step and bar. Gives the number of evaluation points, which is the length
     * used for the fourth index of _dataRaw.
     */
    private int[][][] _nEvalPoints;

    private int _nLabels;
    private String[] _labelRaw;
    // Raw data
    private float[][][][][] _dataRaw;
    // Min/Max of each label
    private float[][][] _dataMin;
    /**
     * _dataMin and _dataMax are both indexed by process, step and label, and hold each label's
     * range over all bars of that step.
     */
    private float[][][] _dataMax;

    // Chart
    private int _nImages;
    /**
     * Image labels are indexed by process, step and image, so all bars of a step share one label.
     * The images below add a bar index: process, step, bar, image.
     */
    private String[][][] _labelForImage;
    private BufferedImage[][][][] _image;

    // Computed data
    private float _minX;
    private float _minY;
    private float _minZ;
    private float _maxX;
    private float _maxY;
    private float _maxZ;
    /**
     * Length of the bounding-box diagonal, used as the common scale for image widths.
     */
    private float _diameter;
    private float[] _barLength;
    private int _imageHeight;
    /**
     * One width per bar, while a single height is shared by all bars.
     */
    private int[] _imageWidth;

    // File paths
    private String _filePathBMF;
    private String _filePathGeometry;
    private String _filePathData;

    public void setValues(
            int nProcesses,
            int[] nSteps,
            int nBars,
            int[] barID,
            String[] elementSet,
            float[][] p0,
            float[][] p1,
            float[][] v1,
            float[][] v2,
            int[][][] nEvalPoints,
            int nLabels,
            String[] label,
            float[][][][][] data
    ) {
        // Every array is stored by reference, and the derived values below are computed from these
        // arrays as they are at this call.
        this._nProcesses = nProcesses;
        this._nSteps = nSteps;
        this._nBars = nBars;
        this._barID = barID;
        this._elementSet = elementSet;
        this._p0 = p0;
        this._p1 = p1;
        this._v1 = v1;
        this._v2 = v2;
        this._nEvalPoints = nEvalPoints;
        this._nLabels = nLabels;
        this._labelRaw = label;
        this._dataRaw = data;

        this._dataMin = new float[this._nProcesses][][];
        this._dataMax = new float[this._nProcesses][][];
        for (int iProcess = 0; iProcess < this._nProcesses; iProcess++) {

            this._dataMin[iProcess] = new float[this._nSteps[iProcess]][this._nLabels];
            this._dataMax[iProcess] = new float[this._nSteps[iProcess]][this._nLabels];
            for (int iStep = 0; iStep < this._nSteps[iProcess]; iStep++) {

                // Each label's range starts at positive and negative infinity and is widened over
                // every bar and evaluation point of the step. A step with no evaluation points
                // keeps those starting values.
                Arrays.fill(this._dataMin[iProcess][iStep], Float.POSITIVE_INFINITY);
                Arrays.fill(this._dataMax[iProcess][iStep], Float.NEGATIVE_INFINITY);

                for (int iBar = 0; iBar < this._nBars; iBar++) {
                    for (int iEvalPoint = 0; iEvalPoint < this._nEvalPoints[iProcess][iStep][iBar]; iEvalPoint++) {
                        for (int iLabel = 0; iLabel < this._nLabels; iLabel++) {
                            this._dataMin[iProcess][iStep][iLabel] = Common.min(new float[]{this._dataMin[iProcess][iStep][iLabel]
                                    , this._dataRaw[iProcess][iStep][iBar][iEvalPoint][iLabel]});
                            this._dataMax[iProcess][iStep][iLabel] = Common.max(new float[]{this._dataMax[iProcess][iStep][iLabel]
                                    , this._dataRaw[iProcess][iStep][iBar][iEvalPoint][iLabel]});
                        }
                    }
                }
            }
        }

        // Label 0 serves as the first data column of every chart, so each remaining label gets one
        // image. Three labels give two images, and one label gives none.
        this._nImages = this._nLabels - 1;

        this._image = new BufferedImage[this._nProcesses][][][];
        for (int iProcess = 0; iProcess < this._nProcesses; iProcess++) {

            this._image[iProcess] = new BufferedImage[this._nSteps[iProcess]][][];
            for (int iStep = 0; iStep < this._nSteps[iProcess]; iStep++) {
                // The slots stay null here and are filled later by createImage.
                this._image[iProcess][iStep] = new BufferedImage[this._nBars][this._nImages];
            }
        }

        this._labelForImage = new String[this._nProcesses][][];
        for (int iProcess = 0; iProcess < this._nProcesses; iProcess++) {

            this._labelForImage[iProcess] = new String[this._nSteps[iProcess]][this._nImages];
            for (int iStep = 0; iStep < this._nSteps[iProcess]; iStep++) {
                for (int iImage = 0; iImage < this._nImages; iImage++) {
                    // createLabelForImage checks iImage against _nImages, so this loop depends on
                    // _nImages having been set above.
                    this._labelForImage[iProcess][iStep][iImage] = createLabelForImage(iProcess, iStep, iImage);
                }
            }
        }

        // Starting at the opposite infinities lets the first bar's corners replace them. With zero
        // bars, these infinities stay in the box.
        this._minX = Float.POSITIVE_INFINITY;
        this._minY = Float.POSITIVE_INFINITY;
        this._minZ = Float.POSITIVE_INFINITY;
        this._maxX = Float.NEGATIVE_INFINITY;
        this._maxY = Float.NEGATIVE_INFINITY;
        this._maxZ = Float.NEGATIVE_INFINITY;

        float coordX0, coordX1, coordX2, coordX3;
        float coordY0, coordY1, coordY2, coordY3;
        float coordZ0, coordZ1, coordZ2, coordZ3;

        for (int iBar = 0; iBar < this._nBars; iBar++) {

            // Each bar is treated as a quadrilateral with corners p0, p1, p1+v1 and p0+v1. Only
            // these four corners enter the box, so v2 has no effect on it.
            coordX0 = this._p0[iBar][0];
            coordX1 = this._p1[iBar][0];
            coordX2 = this._p1[iBar][0] + this._v1[iBar][0];
            coordX3 = this._p0[iBar][0] + this._v1[iBar][0];

            coordY0 = this._p0[iBar][1];
            coordY1 = this._p1[iBar][1];
            coordY2 = this._p1[iBar][1] + this._v1[iBar][1];
            coordY3 = this._p0[iBar][1] + this._v1[iBar][1];

            coordZ0 = this._p0[iBar][2];
            coordZ1 = this._p1[iBar][2];
            coordZ2 = this._p1[iBar][2] + this._v1[iBar][2];
            coordZ3 = this._p0[iBar][2] + this._v1[iBar][2];

            this._minX = Common.min(new float[]{this._minX, coordX0, coordX1, coordX2, coordX3});
            this._minY = Common.min(new float[]{this._minY, coordY0, coordY1, coordY2, coordY3});
            this._minZ = Common.min(new float[]{this._minZ, coordZ0, coordZ1, coordZ2, coordZ3});

            this._maxX = Common.max(new float[]{this._maxX, coordX0, coordX1, coordX2, coordX3});
            this._maxY = Common.max(new float[]{this._maxY, coordY0, coordY1, coordY2, coordY3});
            this._maxZ = Common.max(new float[]{this._maxZ, coordZ0, coordZ1, coordZ2, coordZ3});
        }

        this._diameter = (float) Math.sqrt(Math.pow(this._maxX - this._minX, 2) + Math.pow(this._maxY - this._minY, 2) + Math.pow(this._maxZ - this._minZ, 2));

        this._barLength = new float[this._nBars];

        for (int iBar = 0; iBar < this._nBars; iBar++) {
            // The bar length is the straight distance from p0 to p1.
            this._barLength[iBar] = (float) Math.sqrt(Math.pow(this._p1[iBar][0] - this._p0[iBar][0], 2)
                    + Math.pow(this._p1[iBar][1] - this._p0[iBar][1], 2)
                    + Math.pow(this._p1[iBar][2] - this._p0[iBar][2], 2)
            );
        }

        this._imageHeight = DEFAULT_IMAGE_HEIGHT;

        this._imageWidth = new int[this._nBars];
        for (int iBar = 0; iBar < this._nBars; iBar++) {
            // Example: a bar of length 5 in a box with diagonal 10 gets (int)(1000*5/10)+96 = 596,
            // and the cast truncates any fraction. If all corners coincide, 0/0 gives NaN, which
            // casts to 0, so the width is 96.
            this._imageWidth[iBar] = (int) (DEFAULT_IMAGE_WIDTH * this._barLength[iBar] / this._diameter) + LABEL_WIDTH;
        }
    }

    public void createImage(float min, float max, boolean toRefineMinMax) {
        // Redraws every image index of every step of every process, all with the same value range.
        for (int iProcess = 0; iProcess < this._nProcesses; iProcess++) {
            for (int iStep = 0; iStep < this._nSteps[iProcess]; iStep++) {
                for (int iImage = 0; iImage < this._nImages; iImage++) {
                    createImage(iProcess, iStep, iImage, min, max, toRefineMinMax);
                }
            }
        }
    }


    /**
     * Draws one chart per bar for the given process, step and image index. Column 0 of each
     * evaluation-point row is passed as the first data column and column iImage+1 as the second,
     * matching the label built by createLabelForImage. The current slot content goes in as the
     * last argument and the returned image replaces it. Height is read from _imageHeight at call
     * time.
     */
    public void createImage(int iProcess, int iStep, int iImage, float min, float max, boolean toRefineMinMax) {
        for (int iBar = 0; iBar < this._nBars; iBar++) {
            this._image[iProcess][iStep][iBar][iImage] =
                    (this._image[iProcess][iStep][iBar][iImage] = View2D.createChartImage(
                            this._imageWidth[iBar]
                            , this._imageHeight
                            , this._elementSet[iBar]
                            , this._nEvalPoints[iProcess][iStep][iBar]
                            , this._dataRaw[iProcess][iStep][iBar]
                            , 0
                            , iImage + 1
                            , min
                            , max
                            , toRefineMinMax
                            , this._image[iProcess][iStep][iBar][iImage]
                    ));
        }
    }

    /**
     * These paths are only reported back through getFilePath and getProperties.
     */
    public void setFilePaths(String filePathBMF, String filePathGeometry, String filePathData) {
        this._filePathBMF = filePathBMF;
        this._filePathGeometry = filePathGeometry;
        this._filePathData = filePathData;
    }

    public boolean isSameLabel(String variableName, int iProcess, int iStep, int iImage) {

        // Out of range -> return false
        if (variableName == null || iProcess < 0 || iProcess >= this._nProcesses
                || iStep < 0 || iStep >= this._nSteps[iProcess] || iImage < 0 || iImage >= this._nImages) {
            return false;
        }

        return (variableName.equals(this._labelForImage[iProcess][iStep][iImage]));
    }

    public String createLabelForImage(int iProcess, int iStep, int iImage) {

        // Out of range -> return null
        if (iProcess < 0 || iProcess >= this._nProcesses || iStep < 0 || iStep >= this._nSteps[iProcess] || iImage < 0 || iImage >= this._nImages) {
            return null;
        }

        // Example: with labels {"x","stress","strain"}, process 1, step 2 and image 1 give
        // "x-strain-1-2".
        return (this._labelRaw[0] + '-' + this._labelRaw[iImage + 1] + '-' + iProcess + '-' + iStep);
    }

    public int getNumProcesses() {
        return this._nProcesses;
    }

    public int[] getNumSteps() {
        return this._nSteps;
    }

    public int getNumBars() {
        return this._nBars;
    }

    public int[] getBarID() {
        return this._barID;
    }

    public String[] getElementSet() {
        return this._elementSet;
    }

    public float[][] getP0() {
        return this._p0;
    }

    public float[][] getP1() {
        return this._p1;
    }

    public float[][] getV1() {
        return this._v1;
    }

    public float[][] getV2() {
        return this._v2;
    }

    public int[][][] getNumEvalPoints() {
        return this._nEvalPoints;
    }

    public int getNumLabels() {
        return this._nLabels;
    }

    public String[] getLabelRaw() {
        return this._labelRaw;
    }

    public float[][][][][] getDataRaw() {
        return this._dataRaw;
    }

    public float[][][] getDataMin() {
        return this._dataMin;
    }

    public float[][][] getDataMax() {
        return this._dataMax;
    }

    public int getNumImages() {
        return this._nImages;
    }

    public String[][][] getLabelForImage() {
        return this._labelForImage;
    }

    public BufferedImage[][][][] getImage() {
        return this._image;
    }

    public int getChartHeight() {
        return this._imageHeight;
    }

    public void setChartHeight(int height) {
        // Only the stored height changes. Images already drawn keep their size until createImage
        // draws them again.
        this._imageHeight = height;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getCoords()
     */
    @Override
    public float[] getCoords() {
        // The model holds no particle data, so Model callers get null here and from getNormals and
        // getSurfaceLevels, and 0 from getDistance.
        return null;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getNormals()
     */
    @Override
    public byte[] getNormals() {
        return null;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getDistance()
     */
    @Override
    public float getDistance() {
        return 0;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getSurfaceLevels()
     */
    @Override
    public byte[] getSurfaceLevels() {
        return null;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMinX()
     */
    @Override
    public float getMinX() {
        // The box comes from the bar corners in setValues. Before setValues runs, these fields are
        // 0.
        return this._minX;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMinY()
     */
    @Override
    public float getMinY() {
        return this._minY;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMinZ()
     */
    @Override
    public float getMinZ() {
        return this._minZ;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMaxX()
     */
    @Override
    public float getMaxX() {
        return this._maxX;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMaxY()
     */
    @Override
    public float getMaxY() {
        return this._maxY;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMaxZ()
     */
    @Override
    public float getMaxZ() {
        return this._maxZ;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getFilePath()
     */
    @Override
    public String getFilePath() {
        // Reports the BMF path as the model's file path. The geometry and data paths appear only
        // in getProperties.
        return this._filePathBMF;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#setDistance(float)
     */
    @Override
    public void setDistance(float distance) {
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getProperties()
     */
    @Override
    public String[][] getProperties() {

        // Always lists exactly three items, the three file paths, and each is null until
        // setFilePaths runs.
        ArrayList<String> listItemName = new ArrayList<String>();
        ArrayList<String> listItemData = new ArrayList<String>();

        listItemName.add("FilePath");
        listItemData.add(this._filePathBMF);

        listItemName.add("FilePathGeometry");
        listItemData.add(this._filePathGeometry);

        listItemName.add("FilePathData");
        listItemData.add(this._filePathData);

        String[][] properties = new String[2][];
        properties[0] = Common.toStringArray(listItemName);
        properties[1] = Common.toStringArray(listItemData);

        return properties;
    }
}
