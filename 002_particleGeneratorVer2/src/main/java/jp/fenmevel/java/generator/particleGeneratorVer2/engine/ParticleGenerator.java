/*
 * Turns a triangle surface patch, given as flat node and connectivity arrays, into a 3D grid of
 * byte-labelled buckets and writes the kept buckets out as particles. A caller constructs the
 * generator, sets options through the setters, then calls init and then generate. init may flatten
 * or scale the nodes, computes the bounding box, widens or replaces it for extrude, clip and
 * enclose ranges, and formats the output file name. generate builds and edits the bucket grid, can
 * compute distances and normals to the surface, saves a PAR file and can write a hex mesh file.
 * All steps report to one shared ProgressEntity whose range is re-initialised for each step;
 * cancel() sets a volatile flag and cancels that entity, so work stops at the next check.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.engine;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.io.HexMeshFileWriter;
import jp.fenmevel.java.generator.particleGeneratorVer2.io.PARFileWriter;
import jp.fenmevel.java.generator.particleGeneratorVer2.resource.ResourceManager;
import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.generator.particleGeneratorVer2.util.ProgressEntity;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.ByteBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.FloatBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.IntBucketArray3D;
import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;

/**
 * <PRE>
 * 粒子生成機能を提供するクラス。
 * </PRE>
 */
public class ParticleGenerator
{
  /**
   * 機能を無効化する設定値。
   */
  private static final String DISABLED = "disabled";

  /**
   * 3次元充填粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_FILL_3D = "fill3D";
  /**
   * 3次元表面粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_3D = "shell3D";
  /**
   * 3次元外太り表面粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_BOLD_3D = "shellBold3D";
  /**
   * 3次元表面外側粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_3D = "shellWithOuterLayers3D";
  /**
   * 3次元表面内側粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_3D = "shellWithInnerLayers3D";
  /**
   * 2次元XY面充填粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_FILL_2D_XY = "fill2DXY";
  /**
   * 2次元XY面表面粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_2D_XY = "shell2DXY";
  /**
   * 2次元XY面外太り表面粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_BOLD_2D_XY = "shellBold2DXY";
  /**
   * 2次元XY面表面外側粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XY = "shellWithOuterLayers2DXY";
  /**
   * 2次元XY面表面内側粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XY = "shellWithInnerLayers2DXY";
  /**
   * 2次元XZ面充填粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_FILL_2D_XZ = "fill2DXZ";
  /**
   * 2次元XZ面表面粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_2D_XZ = "shell2DXZ";
  /**
   * 2次元XZ面外太り表面粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_BOLD_2D_XZ = "shellBold2DXZ";
  /**
   * 2次元XZ面表面外側粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XZ = "shellWithOuterLayers2DXZ";
  /**
   * 2次元XZ面表面内側粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XZ = "shellWithInnerLayers2DXZ";
  /**
   * 2次元YZ面充填粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_FILL_2D_YZ = "fill2DYZ";
  /**
   * 2次元YZ面表面粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_2D_YZ = "shell2DYZ";
  /**
   * 2次元YZ面外太り表面粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_BOLD_2D_YZ = "shellBold2DYZ";
  /**
   * 2次元YZ面表面外側粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_YZ = "shellWithOuterLayers2DYZ";
  /**
   * 2次元YZ面表面内側粒子の配置タイプを表す文字列。
   */
  public static final String PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_YZ = "shellWithInnerLayers2DYZ";

  /**
   * 押し出し機能を<B>無効</B>化する場合に指定する文字列。
   */
  public static final String PARTICLE_EXTRUDE_TYPE_DISABLED = DISABLED;
  /**
   * X軸に平行な方向に押し出し生成を行う場合に指定する文字列。
   */
  public static final String PARTICLE_EXTRUDE_TYPE_X = "extrudeX";
  /**
   * Y軸に平行な方向に押し出し生成を行う場合に指定する文字列。
   */
  public static final String PARTICLE_EXTRUDE_TYPE_Y = "extrudeY";
  /**
   * Z軸に平行な方向に押し出し生成を行う場合に指定する文字列。
   */
  public static final String PARTICLE_EXTRUDE_TYPE_Z = "extrudeZ";
  /**
   * 押し出し機能を<B>無効</B>化する場合に対応する整数値 <code>0</code>
   */
  public static final int PARTICLE_EXTRUDE_TYPE_DISABLED_INT = 0;
  /**
   * X軸に平行な方向に押し出し生成を行う場合に対応する整数値 <CODE>100</CODE>
   */
  public static final int PARTICLE_EXTRUDE_TYPE_X_INT = 100;
  /**
   * Y軸に平行な方向に押し出し生成を行う場合に対応する整数値 <CODE>200</CODE>
   */
  public static final int PARTICLE_EXTRUDE_TYPE_Y_INT = 200;
  /**
   * Z軸に平行な方向に押し出し生成を行う場合に対応する整数値 <CODE>300</CODE>
   */
  public static final int PARTICLE_EXTRUDE_TYPE_Z_INT = 300;

  /**
   * 座標範囲による粒子のクリッピングを<B>無効</B>化する場合に指定する文字列。
   */
  public static final String PARTICLE_CLIP_TYPE_DISABLED = DISABLED;
  /**
   * x軸座標の範囲による粒子のクリッピングを有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_CLIP_TYPE_X = "clipX";
  /**
   * y軸座標の範囲による粒子のクリッピングを有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_CLIP_TYPE_Y = "clipY";
  /**
   * z軸座標の範囲による粒子のクリッピングを有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_CLIP_TYPE_Z = "clipZ";
  /**
   * x軸座標とy軸座標の範囲による粒子のクリッピングを有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_CLIP_TYPE_XY = "clipXY";
  /**
   * x軸座標とz軸座標の範囲による粒子のクリッピングを有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_CLIP_TYPE_XZ = "clipXZ";
  /**
   * y軸座標とz軸座標の範囲による粒子のクリッピングを有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_CLIP_TYPE_YZ = "clipYZ";
  /**
   * x軸、y軸、z軸座標の範囲による粒子のクリッピングを有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_CLIP_TYPE_XYZ = "clipXYZ";

  /**
   * 座標範囲による粒子の囲み生成を<B>無効</B>化する場合に指定する文字列。
   */
  public static final String PARTICLE_ENCLOSE_TYPE_DISABLED = DISABLED;
  /**
   * x軸座標の範囲による粒子の囲み生成を有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_ENCLOSE_TYPE_X = "encloseX";
  /**
   * y軸座標の範囲による粒子の囲み生成を有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_ENCLOSE_TYPE_Y = "encloseY";
  /**
   * z軸座標の範囲による粒子の囲み生成を有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_ENCLOSE_TYPE_Z = "encloseZ";
  /**
   * x軸座標とy軸座標の範囲による粒子の囲み生成を有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_ENCLOSE_TYPE_XY = "encloseXY";
  /**
   * x軸座標とz軸座標の範囲による粒子の囲み生成を有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_ENCLOSE_TYPE_XZ = "encloseXZ";
  /**
   * y軸座標とz軸座標の範囲による粒子の囲み生成を有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_ENCLOSE_TYPE_YZ = "encloseYZ";
  /**
   * x軸、y軸、z軸座標の範囲による粒子の囲み生成を有効化する場合に指定する文字列。
   */
  public static final String PARTICLE_ENCLOSE_TYPE_XYZ = "encloseXYZ";

  /**
   * バケットの中心を粒子座標とする場合に指定する文字列。
   */
  public static final String PARTICLE_POSITION_TYPE_CENTER_OF_BUCKETS = "centerOfBuckets";
  /**
   * バケットの頂点を粒子座標とする場合に指定する文字列。
   */
  public static final String PARTICLE_POSITION_TYPE_VERTEX_OF_BUCKETS = "vertexOfBuckets";

  /**
   * 粒子座標としてあらかじめ設定されている内部定数に対応しない値。
   */
  public static final int PARTICLE_POSITION_TYPE_UNKNOWN_INT = 0;

  /**
   * <code>centerOfBuckets</code>に対応する内部定数の値。
   */
  public static final int PARTICLE_POSITION_TYPE_CENTER_OF_BUCKETS_INT = 1000;

  /**
   * <code>vertexOfBuckets</code>に対応する内部定数の値。
   */
  public static final int PARTICLE_POSITION_TYPE_VERTEX_OF_BUCKETS_INT = 2000;

  /**
   * A ratio of exactly 1.0 means no scaling; init compares both ratios against this value with
   * exact != to decide whether the nodes must be preprocessed.
   */
  private static final float DEFAULT_DISTANCE_RATIO = 1.0f;

  /**
   * Default layer count for the shell types that add layers and for the bold type; it also widens
   * the bucket padding and is passed to SurfacePatchRelationChecker.
   */
  private static final int DEFAULT_NUMBER_OF_ADDITIVE_LAYER = 3;

  /**
   * Relative weights of the four generate steps; only enabled steps enter the sum. Example:
   * generation plus PAR saving gives 100 + 20 = 120, so generation takes 100/120 ≈ 0.833 of the
   * progress bar and saving takes 20/120 ≈ 0.167.
   */
  private static final int PROGRESS_WEIGHT_GENERATE = 100;
  private static final int PROGRESS_WEIGHT_COMPUTE_RELATION_WITH_SURFACE_PATCH = 150;
  private static final int PROGRESS_WEIGHT_SAVE_PAR_FILE = 20;
  private static final int PROGRESS_WEIGHT_GENERATE_HEX_MSH = 20;


  /**
   * Logger named after this class; its level comes from Common.GLOBAL_LOG_LEVEL rather than the
   * logging configuration.
   */
  private Logger _logger;


  /**
   * Output directory and file name parts; _saveFileName stays null until init builds it from the
   * stem, the interval and the particle type, and both writers use it, so init must run before
   * generate.
   */
  private File _dir = null;
  private String _saveFileNameStem = null;
  private String _saveFileName = null;

  // NOTE 有効な入力であればtrue, 無効であればfalse。
  private boolean _isValid;

  /**
   * Bucket edge length; the constructor marks the input invalid unless it is strictly positive,
   * and the 2D preprocessing also uses it to flatten nodes.
   */
  private float _interval;

  /**
   * Multipliers applied to the y and z node coordinates respectively in
   * processNodesBeforeBucketCreation; they only take effect if set before init.
   */
  private float _distanceRatioXY = DEFAULT_DISTANCE_RATIO;
  private float _distanceRatioXZ = DEFAULT_DISTANCE_RATIO;

  /**
   * Particle type as given by the caller, matched case-insensitively by the is*ParticleType
   * helpers; the position type defaults to vertexOfBuckets, which adds one upper padding layer and
   * switches the outside buckets after editing.
   */
  private String _particleType = null;
  private String _particlePositionType = PARTICLE_POSITION_TYPE_VERTEX_OF_BUCKETS;

  /**
   * Extrude type kept as the int code from toIntExtrudeType, so any unknown string ends up as the
   * disabled value 0; the position is the coordinate on the extrude axis.
   */
  private int _particleExtrudeType = PARTICLE_EXTRUDE_TYPE_DISABLED_INT;
  private float _particleExtrudePosition;

  /**
   * Clip type and per-axis range; setParticleClipType keeps min <= max on each axis, and the same
   * range is also used for enclose generation.
   */
  private String _particleClipType = PARTICLE_CLIP_TYPE_DISABLED;
  private float _particleClipPositionXMin = 0.0f;
  private float _particleClipPositionXMax = 0.0f;
  private float _particleClipPositionYMin = 0.0f;
  private float _particleClipPositionYMax = 0.0f;
  private float _particleClipPositionZMin = 0.0f;
  private float _particleClipPositionZMax = 0.0f;

  /**
   * Both default to true: saving the PAR file is on unless turned off, and the shell-with-layers
   * types shrink the surface before adding layers.
   */
  private boolean _toSaveParFile = true;
  private boolean _toShrinkSurface = true;

  /**
   * Enclose type; it has no range of its own and reuses the clip range fields.
   */
  private String _particleEncloseType = PARTICLE_ENCLOSE_TYPE_DISABLED;

  /**
   * Flat arrays: x, y, z per node and three node indices per triangle. The node normals, when
   * built, have the same length as _nodes and stay null otherwise, in which case null is passed to
   * the relation checker.
   */
  private float[] _nodes = null;
  private int[] _connectivity = null;
  private float[] _normalsOfNode = null;

  /**
   * Bounding box corner and extent, both null until init; generateImpl passes them to the bucket
   * array, so the box must cover everything the buckets need to hold.
   */
  private Point3f _min = null;
  private Point3f _range = null;

  /**
   * Label grid for every bucket; it is created anew on each generate, and the writers skip labels
   * 0 and 11.
   */
  private ByteBucketArray3D _byteBucketArray = null;

  /**
   * Results of the surface relation step; they are only filled when that step is enabled and
   * otherwise stay null.
   */
  private boolean _toComputeRelationWithSurfacePatch = false;
  private FloatBucketArray3D _floatBucketArrayDistanceFromSurfacePatch = null;
  private FloatBucketArray3D _floatBucketArrayNormalVectorX = null;
  private FloatBucketArray3D _floatBucketArrayNormalVectorY = null;
  private FloatBucketArray3D _floatBucketArrayNormalVectorZ = null;

  /**
   * Options forwarded to SurfacePatchRelationChecker or used around its call; the distance-method
   * ratio defaults to 0.1 and the neighbour map is only fetched when the distance method is
   * changed.
   */
  private boolean _toReverseSurfacePatch = false;
  private boolean _toRemoveNegativeDistanceParticles = false;
  private int _nLayersToAdd = DEFAULT_NUMBER_OF_ADDITIVE_LAYER;
  private boolean _toChangeMethodToComputeDistance = false;
  private int[] _faceGroup = null;
  private float _ratioToChangeMethodToComputeDistance = 0.1f;
  private HashMap<Long, HashMap<Integer, float[]>> _mapMultiNeighborFaceGroup = null;

  /**
   * When enabled, the relation step also fetches the nearest element ID grid; otherwise the field
   * stays null.
   */
  private boolean _toComputeNearestElementID = false;
  private IntBucketArray3D _intBucketArrayNearestElementID = null;

  /**
   * Volatile so that a cancel() call from another thread is seen by the thread running generate.
   */
  private volatile boolean _isCanceled;

  /**
   * The step range is the slice of 0..1 owned by the current generate step; the local range
   * subdivides that slice inside generateImpl.
   */
  private ProgressEntity _progressEntity;
  private float _progressStepStart;
  private float _progressStepEnd;
  private float _progressStepLength;
  private float _progressLocalStart;
  private float _progressLocalEnd;
  private float _progressLocalLength;
  private String _progressMessage1;
  private String _progressMessage2;

  /**
   * Only _toGenerateHexMesh is read in this class; it decides whether generate weights and runs
   * the hex mesh step.
   */
  private boolean _toGenerateHexMesh = false;
  private boolean _toGenerateTetMesh = false;
  private boolean _toGeneratePar = true;


  /**
   * コンストラクタ。<br>
   *
   * @param nodes 入力された表面パッチのノード群。形式は<code>float[ (3 * N)]</code>。N はノードの数。
   * @param connectivity 入力された表面パッチのコネクティビティ。形式は <code>int[ (3 * M)]</code>。M は三角形要素の数。
   * @param interval 粒子配置間隔を指定する。
   * @param dir 粒子配置結果の保存先ディレクトリを指定する。
   * @param saveFileNameStem 粒子配置結果の保存ファイル名の語幹を指定する。
   * @param particleType 粒子配置タイプを指定する。
   * @param ratioXY 使用されない。比率は setDistanceRatio で指定する。
   * @param ratioXZ 使用されない。比率は setDistanceRatio で指定する。
   */
  public ParticleGenerator(
      float[] nodes,
      int[] connectivity,
      float interval,
      File dir,
      String saveFileNameStem,
      String particleType,
      float ratioXY,
      float ratioXZ)
  {
    // The level is forced from Common.GLOBAL_LOG_LEVEL so every generator logs at the same level.
    _logger = Logger.getLogger(getClass().getName());
    _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
    _logger.info("### init ParticleGenerator");

    // NOTE 必要最低限の情報を読み込む/初期化。

    _isCanceled = false;

    // Progress starts over the full 0..1 range; generate later narrows it to each step's slice.
    _progressEntity = new ProgressEntity(0.0f, 1.0f);

    // The arrays are kept by reference; the preprocessing in init builds new arrays rather than
    // writing into these.
    _nodes = nodes;
    _connectivity = connectivity;
    _interval = interval;
    // A null dir (a bare file name has no parent) means the working directory.
    _dir = (dir != null) ? dir : new File("").getAbsoluteFile();
    // The stem is only read when init formats the save file name.
    _saveFileNameStem = saveFileNameStem;
    _particleType = particleType;

    // Input is valid only when both arrays exist, hold whole triples and the interval is positive;
    // a NaN interval fails the > test and counts as invalid.
    if (    _nodes != null
        && (_nodes.length % 3) == 0
        && _connectivity != null
        && (_connectivity.length % 3) == 0
        && _interval > 0.0f )
    {
      // While valid, init, generate and setToComputeRelationWithSurfacePatch do their work;
      // otherwise each of them returns at once.
      _isValid = true;
    }
    else
    {
      _isValid = false;
    }

  }


  /**
   * このエンジンのビルド番号を取得する。
   *
   * @return このエンジンのビルド番号を返す。
   */
  public static String getBuildNumber()
  {
    // Reads the key Product.buildNumber from the shared ResourceManager instance; no generator
    // state is involved.
    ResourceManager rm = ResourceManager.getInstance();
    return rm.getString("Product.buildNumber");
  }


  /**
   * このオブジェクトが保持する3次元バイトバケット配列を返す。
   *
   * @return このオブジェクトが保持する3次元バイトバケット配列を返す。
   */
  public ByteBucketArray3D getByteBucketArray3DOfBucketState()
  {
    // Null until generate has run generateImpl; it then holds the final edited labels, including
    // the ones the writers skip.
    return _byteBucketArray;
  }


  /**
   * このオブジェクトが保持する3次元フロートバケット配列（表面パッチからの距離）を返す。
   *
   * @return このオブジェクトが保持する3次元フロートバケット配列（表面パッチからの距離）を返す。
   */
  public FloatBucketArray3D getFloatBucketArray3DOfDistanceFromSurfacePatch()
  {
    // Null unless the relation step ran; the values may have been reversed in sign when read after
    // generate.
    return _floatBucketArrayDistanceFromSurfacePatch;
  }


  /**
   * このオブジェクトが保持する3次元フロートバケット配列（法線ベクトルX成分）を返す。
   *
   * @return このオブジェクトが保持する3次元フロートバケット配列（法線ベクトルX成分）を返す。
   */
  public FloatBucketArray3D getFloatBucketArray3DOfNormalVectorX()
  {
    return _floatBucketArrayNormalVectorX;
  }


  /**
   * このオブジェクトが保持する3次元フロートバケット配列（法線ベクトルY成分）を返す。
   *
   * @return このオブジェクトが保持する3次元フロートバケット配列（法線ベクトルY成分）を返す。
   */
  public FloatBucketArray3D getFloatBucketArray3DOfNormalVectorY()
  {
    return _floatBucketArrayNormalVectorY;
  }


  /**
   * このオブジェクトが保持する3次元フロートバケット配列（法線ベクトルZ成分）を返す。
   *
   * @return このオブジェクトが保持する3次元フロートバケット配列（法線ベクトルZ成分）を返す。
   */
  public FloatBucketArray3D getFloatBucketArray3DOfNormalVectorZ()
  {
    return _floatBucketArrayNormalVectorZ;
  }


  /**
   * 最短距離算出の計算方式を変更した場合に得られる、面グループごとの近傍情報のマップを返す。
   *
   * @return 面グループごとの近傍情報のマップ。計算されていなければ null。
   */
  public HashMap<Long, HashMap<Integer, float[]>> getMapMultiNeighborFaceGroup()
  {
    // Only assigned when the distance method was changed during the relation step; otherwise it
    // stays null.
    return _mapMultiNeighborFaceGroup;
  }


  /**
   * このオブジェクトが保持する3次元整数バケット配列（バケットの中心から最も近い表面パッチの要素IDの配列）を返す。
   *
   * @return このオブジェクトが保持する3次元整数バケット配列（バケットの中心から最も近い表面パッチの要素IDの配列）を返す。
   */
  public IntBucketArray3D getIntBucketArray3DOfNearestElementID()
  {
    // Only assigned when nearest element IDs were requested before generate.
    return _intBucketArrayNearestElementID;
  }


  /**
   * 初期化を行う。
   */
  public void init()
  {
    // NOTE 入力が有効でなければそのままreturn。
    if( !_isValid )
    {
      // On invalid input nothing is set, so _min, _range and _saveFileName stay null.
      return;
    }


    // NOTE 2次元粒子生成タイプ、または距離比率が指定された場合には、表面パッチの予備処理を行う。
     boolean is2D
       = is2DParticleType(_particleType);

    // The exact float comparison means any ratio that differs from 1.0 by even one ulp triggers
    // the preprocessing, which must run before the box is computed because it changes the node
    // coordinates.
    if ( is2D || _distanceRatioXY != DEFAULT_DISTANCE_RATIO || _distanceRatioXZ != DEFAULT_DISTANCE_RATIO )
    {
      processNodesBeforeBucketCreation();
    }


    // NOTE バウンディングボックスを作成し、最小座標、範囲を求める。
    _min = new Point3f();
    _range = new Point3f();
    // The box comes from the possibly flattened nodes, so a 2D type yields zero range on its
    // perpendicular axis. The extrude adjustment then widens the box, and the clip adjustment runs
    // after it, so a clip on the same axis replaces the extruded extent.
    computeBoudingBox(_nodes, _min, _range);


    // NOTE 押し出し位置を含むようにバウンディングボックスを調整する。
    adjustBoundingBoxForExtrude();


    // NOTE クリップ・囲み生成の範囲に応じてバウンディングボックスを調整する。
    adjustBoundingBoxForClip();




    // NOTE debug print
    StringBuffer sb = new StringBuffer();
    // The buffer is reused for the second log block below, hence the reset to zero length.
    sb.setLength(0);
    sb.append("min   : " + _min.x + ", " + _min.y + ", " + _min.z).append(Common.EOL);
    sb.append("range : " + _range.x + ", " + _range.y + ", " + _range.z);
    _logger.info(sb.toString());




    // NOTE 最終的に保存・生成されるファイル名をフォーマットし、生成する。
    _saveFileName = formatSaveFileName(_saveFileNameStem, _interval, _particleType);


    // Logs the absolute output directory and the name that saveParFile and generateHexMesh will
    // use.
    sb.setLength(0);
    sb.append("Directory to output    : " + _dir.getAbsolutePath()).append(Common.EOL);
    sb.append("Stem of save file name : " + _saveFileNameStem).append(Common.EOL);
    sb.append("Save file name         : " + _saveFileName);
    _logger.info(sb.toString());
  }


  /**
   * 粒子を生成する。
   */
  public void generate()
  {
    // NOTE 入力が有効でなければそのままreturn。
    if( !_isValid )
    {
      // Invalid input leaves the generator untouched; no progress is reported and no file is
      // written.
      return;
    }


    // NOTE パフォーマンス等の計測
    long startTotal = System.nanoTime();
    // Generation time is measured from here until generateImpl returns.
    long startGeneration = System.nanoTime();

    _logger.info("Start generating particles.");

    // NOTE 開始時のメモリ状況
    Runtime runtime = Runtime.getRuntime();
    // The memory snapshots are only logged at the end and play no part in the result.
    long totalBefore = runtime.totalMemory();
    long maxBefore = runtime.maxMemory();
    long freeBefore = runtime.freeMemory();


    // NOTE 各ステップ（粒子情報生成、表面パッチとの関係計算、粒子ファイル保存、ハイブリッドメッシュ生成）が全体の
    //      進捗度に占める割合を、有効なステップの重みの合計で正規化して計算する。
    float[] ratioSteps = {1.0f, 0.0f, 0.0f, 0.0f};
    // Generation always counts; the other weights join the sum only when their step is enabled, so
    // the enabled ratios add up to 1.
    int sumWeight = PROGRESS_WEIGHT_GENERATE;
    if(_toComputeRelationWithSurfacePatch)
    {
      sumWeight += PROGRESS_WEIGHT_COMPUTE_RELATION_WITH_SURFACE_PATCH;
    }
    if(_toSaveParFile)
    {
      sumWeight += PROGRESS_WEIGHT_SAVE_PAR_FILE;
    }
    if(_toGenerateHexMesh)
    {
      sumWeight += PROGRESS_WEIGHT_GENERATE_HEX_MSH;
    }
    // Example with every step on: the sum is 100 + 150 + 20 + 20 = 290, so generation gets 100/290
    // ≈ 0.345 and the relation step 150/290 ≈ 0.517.
    ratioSteps[0] = (float)PROGRESS_WEIGHT_GENERATE / (float)sumWeight;
    if(_toComputeRelationWithSurfacePatch)
    {
      ratioSteps[1] = (float)PROGRESS_WEIGHT_COMPUTE_RELATION_WITH_SURFACE_PATCH / (float)sumWeight;
    }
    if(_toSaveParFile)
    {
      ratioSteps[2] = (float)PROGRESS_WEIGHT_SAVE_PAR_FILE / (float)sumWeight;
    }
    if(_toGenerateHexMesh)
    {
      ratioSteps[3] = (float)PROGRESS_WEIGHT_GENERATE_HEX_MSH / (float)sumWeight;
    }
    // Each step begins where the previous one ended; the entity is re-initialised to that slice so
    // the called method can report from 0 to 100 percent of its own part.
    _progressStepStart = 0.0f;
    _progressStepEnd = _progressStepStart + ratioSteps[0];
    _progressStepLength = _progressStepEnd - _progressStepStart;
    _progressEntity.init(_progressStepStart, _progressStepEnd);
    // NOTE 粒子情報を生成する。
    generateImpl();
    // After cancellation generate returns before the relation step, saving and the final log.
    if( _isCanceled )
    {
      return;
    }


    // NOTE パフォーマンス等の計測
    long endGeneration = System.nanoTime();
    // Converts nanoseconds to seconds for the log.
    double elapseGeneration = ( endGeneration - startGeneration )*1.e-9;


    // NOTE 粒子と表面パッチとの関係性を計算する。
    if(_toComputeRelationWithSurfacePatch)
    {
      // Continues the chain: this slice starts at the end of the generation slice.
      _progressStepStart = _progressStepEnd;
      _progressStepEnd = _progressStepStart + ratioSteps[1];
      _progressStepLength = _progressStepEnd - _progressStepStart;
      _progressEntity.init(_progressStepStart, _progressStepEnd);
      computeRelationWithSurfacePatch();
      // The relation step can also be cancelled; in that case no file is written.
      if( _isCanceled )
      {
        return;
      }
    }


    // Only PAR saving is timed; the file saving time is taken before the hex mesh step runs.
    long startFileSaving = System.nanoTime();


    // NOTE 粒子情報を保存する。
    if(_toSaveParFile)
    {
      // Saving is not followed by a cancel check, so the hex mesh step still runs after a cancel
      // issued during saving.
      _progressStepStart = _progressStepEnd;
      _progressStepEnd = _progressStepStart + ratioSteps[2];
      _progressStepLength = _progressStepEnd - _progressStepStart;
      _progressEntity.init(_progressStepStart, _progressStepEnd);
      saveParFile();
    }


    // NOTE パフォーマンス等の計測
    long endFileSaving = System.nanoTime();
    double elapseFileSaving = ( endFileSaving - startFileSaving )*1.e-9;


    // NOTE ハイブリッドメッシュを生成する。
    if(_toGenerateHexMesh)
    {
      // The last slice ends at the sum of all enabled ratios, which is 1 up to float rounding.
      _progressStepStart = _progressStepEnd;
      _progressStepEnd = _progressStepStart + ratioSteps[3];
      _progressStepLength = _progressStepEnd - _progressStepStart;
      _progressEntity.init(_progressStepStart, _progressStepEnd);
      generateHexMesh();
    }


    // NOTE 終了時のメモリ状況
    runtime = Runtime.getRuntime();
    // Memory after all steps, logged next to the earlier snapshot.
    long totalAfter = runtime.totalMemory();
    long maxAfter = runtime.maxMemory();
    long freeAfter = runtime.freeMemory();

    long totalUsed = totalAfter - totalBefore;
    Common.FORMAT_FOR_MEMORY_AMOUNT.format(totalUsed);
    String strBytes = "Bytes";

    long endTotal = System.nanoTime();
    double elapseTotal = ( endTotal - startTotal )*1.e-9;

    // One log block with the memory and timing figures, written only when generate was not
    // cancelled.
    StringBuffer sb = new StringBuffer();
    sb.append("########################################").append(Common.EOL);
    sb.append("Total memory before create buckets : ").append(totalBefore).append(strBytes).append(Common.EOL);
    sb.append("Total memory after  create buckets : ").append(totalAfter).append(strBytes).append(Common.EOL);
    sb.append("Max   memory before create buckets : ").append(maxBefore).append(strBytes).append(Common.EOL);
    sb.append("Max   memory after  create buckets : ").append(maxAfter).append(strBytes).append(Common.EOL);
    sb.append("Free  memory before create buckets : ").append(freeBefore).append(strBytes).append(Common.EOL);
    sb.append("Free  memory after  create buckets : ").append(freeAfter).append(strBytes).append(Common.EOL);
    sb.append("elapse time of particle generation : " + elapseGeneration + " seconds").append(Common.EOL);
    sb.append("elapse time of file saving         : " + elapseFileSaving + " seconds").append(Common.EOL);
    sb.append("elapse time                        : " + elapseTotal + " seconds").append(Common.EOL);
    sb.append("########################################");
    _logger.info(sb.toString());
  }


  /**
   * Builds the bucket grid around the bounding box with padding layers, marks the buckets touched
   * by the surface, applies clip, enclose and extrude edits, then fills or reduces to a shell
   * according to the particle type. The first half of the step's progress slice goes to surface
   * bucket generation and the second half to filling, and the method returns early after each
   * stage if the progress entity was cancelled.
   */
  private void generateImpl()
  {
    // NOTE バケットの作成・初期化を行う。
    _byteBucketArray = new ByteBucketArray3D(_interval, _min, _range);

    // NOTE 周囲に追加する層数。基本は上下とも2層で、vertexOfBucketsの場合は上側に1層加える。
    int nLayersToAddXLow = 2;
    // Two padding layers on each side by default. Example: a vertexOfBuckets shellBold3D run with
    // three added layers gives 2 + 3 = 5 lower and 2 + 1 + 3 = 6 upper layers on every axis.
    int nLayersToAddYLow = 2;
    int nLayersToAddZLow = 2;
    int nLayersToAddXUp = 2;
    int nLayersToAddYUp = 2;
    int nLayersToAddZUp = 2;
    // A null or centerOfBuckets position type gets no extra upper layer; only vertexOfBuckets
    // does.
    if( _particlePositionType != null && _particlePositionType.equalsIgnoreCase(PARTICLE_POSITION_TYPE_VERTEX_OF_BUCKETS) )
    {
      ++nLayersToAddXUp;
      ++nLayersToAddYUp;
      ++nLayersToAddZUp;
    }
    // NOTE 層を追加するタイプ、shellBoldタイプでは、生成面内の各軸に追加層数分を加える。
    if( isAddLayersParticleType(_particleType) || isShellBoldParticleType(_particleType) )
    {
      // NOTE 3Dの場合
      if( is3DParticleType(_particleType) )
      {
        // 3D types may grow outward on every axis, so every axis gets the extra layers on both
        // sides.
        nLayersToAddXLow += _nLayersToAdd;
        nLayersToAddXUp  += _nLayersToAdd;

        nLayersToAddYLow += _nLayersToAdd;
        nLayersToAddYUp  += _nLayersToAdd;

        nLayersToAddZLow += _nLayersToAdd;
        nLayersToAddZUp  += _nLayersToAdd;
      }
      // NOTE 2Dの場合
      else if( is2DXYParticleType(_particleType) )
      {
        // 2D types only grow within their plane, so the perpendicular axis keeps the base padding.
        nLayersToAddXLow += _nLayersToAdd;
        nLayersToAddXUp  += _nLayersToAdd;

        nLayersToAddYLow += _nLayersToAdd;
        nLayersToAddYUp  += _nLayersToAdd;
      }
      else if( is2DXZParticleType(_particleType) )
      {
        // The XZ plane pads x and z and leaves y at the base padding.
        nLayersToAddXLow += _nLayersToAdd;
        nLayersToAddXUp  += _nLayersToAdd;

        nLayersToAddZLow += _nLayersToAdd;
        nLayersToAddZUp  += _nLayersToAdd;
      }
      else if( is2DYZParticleType(_particleType) )
      {
        // The YZ plane pads y and z and leaves x at the base padding.
        nLayersToAddYLow += _nLayersToAdd;
        nLayersToAddYUp  += _nLayersToAdd;

        nLayersToAddZLow += _nLayersToAdd;
        nLayersToAddZUp  += _nLayersToAdd;
      }
    }

    // NOTE バケット配列のサイズを初期化し、確保。
    _byteBucketArray.init(
      nLayersToAddXLow,
      nLayersToAddXUp,
      nLayersToAddYLow,
      nLayersToAddYUp,
      nLayersToAddZLow,
      nLayersToAddZUp);


    // NOTE 表面パッチからバケットを生成するクラスを作成。
    SurfaceBucketGenerator surfaceBucketGenerator
      = new SurfaceBucketGenerator(_nodes, _connectivity, _byteBucketArray);

    // NOTE 要素を囲うのに必要な最低限のバケットを生成。
    _logger.info("### Start generating shell buckets.");
    // NOTE 進捗範囲の前半を表面バケット生成に割り当てる。
    _progressLocalStart = _progressStepStart;
    // Example: a generation slice of 0..0.833 gives surface bucket generation 0..0.417.
    _progressLocalEnd = _progressLocalStart + _progressStepLength * 0.5f;
    _progressEntity.init(_progressLocalStart, _progressLocalEnd);
    // Labels the buckets that the triangles pass through; all later editing starts from these
    // labels.
    surfaceBucketGenerator.generate(_progressEntity);
    // The entity's own cancel flag is checked here, and cancel() sets it together with
    // _isCanceled.
    if( _progressEntity.isCanceled() )
    {
      return;
    }


    // Everything after this point changes existing labels in place.
    _logger.info("### Start editing buckets.");


    // NOTE バケットの編集支援を行うクラス。
    ByteBucketArrayEditor byteBucketEditor = new ByteBucketArrayEditor(_byteBucketArray);


    // NOTE クリッピング機能が有効かどうかを判断し、編集処理を掛ける。
    if( isClipEnabled(_particleClipType) )
    {
      // NOTE 座標範囲外のバケットをラベル 0 にする。
      byte stateAfter = 0;
      // The first clip runs before filling and sets out-of-range buckets to label 0, while the
      // clip at the end of this method uses label 11; the writers skip both labels.
      float xmin = _particleClipPositionXMin;
      float xmax = _particleClipPositionXMax;
      float ymin = _particleClipPositionYMin;
      float ymax = _particleClipPositionYMax;
      float zmin = _particleClipPositionZMin;
      float zmax = _particleClipPositionZMax;
      byteBucketEditor.clip(
        _particleClipType,
        stateAfter,
        xmin,
        xmax,
        ymin,
        ymax,
        zmin,
        zmax);
    }
    // Returning here leaves a partly edited grid; generate then sees _isCanceled and skips the
    // remaining steps.
    if( _progressEntity.isCanceled() )
    {
      return;
    }


    if( isEncloseEnabled(_particleEncloseType) )
    {
      // The enclose range is taken from the clip fields, because setParticleEncloseType stores no
      // range of its own.
      byte stateExcept = 1;
      byte stateAfter = 2;
      float xmin = _particleClipPositionXMin;
      float xmax = _particleClipPositionXMax;
      float ymin = _particleClipPositionYMin;
      float ymax = _particleClipPositionYMax;
      float zmin = _particleClipPositionZMin;
      float zmax = _particleClipPositionZMax;
      byteBucketEditor.enclose(
        _particleEncloseType,
        stateExcept,
        stateAfter,
        xmin,
        xmax,
        ymin,
        ymax,
        zmin,
        zmax);
    }
    if( _progressEntity.isCanceled() )
    {
      return;
    }

    // The extrude position was already included in the bounding box by init, so the grid reaches
    // it.
    if( isExtrudeEnabled(_particleExtrudeType) )
    {
      byteBucketEditor.extrude(_particleExtrudeType, _particleExtrudePosition);
    }
    // The cancel check repeats after each edit so a long edit is not followed by more work.
    if( _progressEntity.isCanceled() )
    {
      return;
    }


    // NOTE 粒子タイプに応じてそれぞれ異なる処理を行う。

    _progressLocalStart = _progressLocalStart + _progressStepLength * 0.5f;
    // The second half of the step slice. Example: with a step of 0..0.833 the fill reports over
    // 0.417..0.833, since the local start was advanced by half the step length.
    _progressLocalEnd = _progressStepEnd;
    _progressEntity.init(_progressLocalStart, _progressLocalEnd);
    // Fill types only fill; none of the shell handling below runs for them.
    if( isFillParticleType(_particleType) )
    {
      byteBucketEditor.fill(_progressEntity);
    }
    // NOTE 表面系タイプでは、必要に応じて層を追加した後、表面以外のバケットを削除する。
    else
    {
      if( isShellWithInnerLayersParticleType(_particleType) )
      {
        // The region count returned by fill decides the boolean flags: with more than one region
        // shrinkSurface gets true and addSurfaceLayers gets false, and with one region the flags
        // flip, which matches the calls of the outer-layers branch.
        int nLayers = _nLayersToAdd;
        int nRegions = byteBucketEditor.fill(_progressEntity);
        if(nRegions > 1)
        {
          if(_toShrinkSurface)
          {
            byteBucketEditor.shrinkSurface(true);
          }
          byteBucketEditor.addSurfaceLayers(nLayers, false);
        }
        else
        {
          if(_toShrinkSurface)
          {
            byteBucketEditor.shrinkSurface(false);
          }
          byteBucketEditor.addSurfaceLayers(nLayers, true);
        }
      }
      else if( isShellWithOuterLayersParticleType(_particleType) )
      {
        // The fill result is not used here; the flags are fixed to shrinkSurface(false) and
        // addSurfaceLayers(n, true).
        int nLayers = _nLayersToAdd;
        byteBucketEditor.fill(_progressEntity);
        if(_toShrinkSurface)
        {
          byteBucketEditor.shrinkSurface(false);
        }
        byteBucketEditor.addSurfaceLayers(nLayers, true);
      }
      // Every non-fill type, including plain shell and bold shell, ends with only surface buckets
      // kept.
      byteBucketEditor.deleteNonSurfaceBuckets();
      if( isShellBoldParticleType(_particleType) )
      {
        // Bold types add their layers after deletion, into the extra padding reserved at the top
        // of this method.
        int nLayers = _nLayersToAdd;
        byteBucketEditor.addSurfaceLayers(nLayers, true);
      }

    }
    // Checked before the position switch so a cancelled run does not spend time on it.
    if( _progressEntity.isCanceled() )
    {
      return;
    }


    // NOTE vertexOfBucketsの場合、外側バケットの状態を切り替える。
    if(_particlePositionType != null)
    {
      // Case-insensitive, matching the padding choice made at the top of this method.
      if( _particlePositionType.equalsIgnoreCase(PARTICLE_POSITION_TYPE_VERTEX_OF_BUCKETS) )
      {
        byteBucketEditor.switchOutsideBucketsForVertexOfBucketsParticleType();
      }
    }
    if( _progressEntity.isCanceled() )
    {
      return;
    }


    // NOTE 粒子のクリッピングが規定されている場合は、範囲外をラベル 11 にする。
    if( isClipEnabled(_particleClipType) )
    {
      // The second clip marks everything outside the range with label 11 after all editing, so
      // fill and layer growth cannot restore those buckets.
      byteBucketEditor.clip(
        _particleClipType,
        (byte) 11,
        _particleClipPositionXMin,
        _particleClipPositionXMax,
        _particleClipPositionYMin,
        _particleClipPositionYMax,
        _particleClipPositionZMin,
        _particleClipPositionZMax);
    }
  }

  /**
   * Builds a SurfacePatchRelationChecker over the current nodes, connectivity, node normals and
   * bucket grid, passes it the model radius and the optional settings, runs it, and copies its
   * distance and normal grids into this generator. Afterwards it may reverse signs, drop
   * negative-distance particles and fetch the neighbour map, in that order.
   */
  private void computeRelationWithSurfacePatch()
  {
    // NOTE 各バケットについて表面パッチとの距離と法線ベクトルを計算する。
    _logger.info("Start computing relation with surface patch.");

    SurfacePatchRelationChecker surfacePatchRelationChecker
      = new SurfacePatchRelationChecker(_nodes, _connectivity, _normalsOfNode, _byteBucketArray, _particleType, _particlePositionType, _nLayersToAdd);

    // NOTE バウンディングボックスの対角線の半分を入力モデルの半径としてセットする。
    float radius = (float)(Math.sqrt(_range.x*_range.x+_range.y*_range.y+_range.z*_range.z) / 2.0);
    // The radius is half the box diagonal. Example: a range of (3, 4, 0) gives sqrt(9 + 16 + 0) /
    // 2 = 2.5.
    surfacePatchRelationChecker.setRadiusOfInputModel(radius);

    // NOTE 最短距離算出の計算方式を変更する。
    if(_toChangeMethodToComputeDistance)
    {
      // Forwards the face groups, the interval and the ratio, which defaults to 0.1 unless the
      // three-argument setter was used.
      surfacePatchRelationChecker.setToChangeMethodToComputeDistance(_toChangeMethodToComputeDistance, _faceGroup, _interval, _ratioToChangeMethodToComputeDistance);
    }

    // NOTE バケットの中心から最も近い表面パッチの要素IDの配列を取得するかどうかを指定する。
    if(_toComputeNearestElementID)
    {
      // Must be set before check so that the checker builds the ID grid.
      surfacePatchRelationChecker.setToComputeNearestElementID(true);
    }

    // NOTE 表面パッチとの関係性をチェックする。
    surfacePatchRelationChecker.check(_progressEntity);

    // The grids are fetched right after check, before any sign reversal or removal below.
    _floatBucketArrayDistanceFromSurfacePatch = surfacePatchRelationChecker.getFloatBucketArray3DOfDistanceFromSurfacePatch();
    _floatBucketArrayNormalVectorX = surfacePatchRelationChecker.getFloatBucketArray3DOfNormalVectorX();
    _floatBucketArrayNormalVectorY = surfacePatchRelationChecker.getFloatBucketArray3DOfNormalVectorY();
    _floatBucketArrayNormalVectorZ = surfacePatchRelationChecker.getFloatBucketArray3DOfNormalVectorZ();
    if(_toComputeNearestElementID)
    {
      // Only fetched when requested; otherwise the field keeps its previous value, which is null
      // on a fresh generator.
      _intBucketArrayNearestElementID = surfacePatchRelationChecker.getIntBucketArray3DOfNearestElementID();
    }

    // NOTE 充填タイプと内側レイヤタイプでは距離と法線ベクトルの向きを反転する。
    boolean toReverse = false;
    // Truth table: fill or inner-layer types reverse unless _toReverseSurfacePatch is set; all
    // other types reverse only when it is set.
    if( isFillParticleType(_particleType)
        || isShellWithInnerLayersParticleType(_particleType) )
    {
      toReverse = true;
    }
    // NOTE 反転指定がある場合は、さらに向きを逆にする。
    if(_toReverseSurfacePatch)
    {
      toReverse = !toReverse;
    }
    if(toReverse)
    {
      // The reversal happens before negative-distance removal, so it decides which particles count
      // as negative.
      surfacePatchRelationChecker.reverseDistanceAndNormalVectors();
    }

    // NOTE 距離が負の粒子情報を削除する。
    if(_toRemoveNegativeDistanceParticles)
    {
      // Takes the progress entity so that this pass also reports progress and can be cancelled.
      surfacePatchRelationChecker.removeNegativeDistanceParticles(_progressEntity);
    }

    // NOTE 最短距離算出の計算方式を変更する場合はマップを取得する。
    if(_toChangeMethodToComputeDistance)
    {
      // Fetched last, after reversal and removal have run on the checker.
      _mapMultiNeighborFaceGroup = surfacePatchRelationChecker.getMapMultiNeighborFaceGroup();
    }
  }


  /**
   * Writes the edited bucket grid as a PAR file into _dir under the name formatted in init.
   */
  private void saveParFile()
  {
    // NOTE 保存処理を行う。
    File fileSave = new File(_dir, _saveFileName);


    // Logs the absolute path before writing, so a failed write can be traced to its target.
    _logger.info("### Start saving : " + fileSave.getAbsolutePath());


    // The writer gets the position type so it can place each particle at the bucket centre or
    // vertex.
    PARFileWriter parWriter
      = new PARFileWriter(
          _byteBucketArray,
          fileSave.getAbsolutePath(),
          _particlePositionType);


    // NOTE ラベル 11 と 0 のバケットは出力対象外とする。
    parWriter.addIgnoreBucketLabel((byte) 11);
    // Label 11 comes from the final clip and label 0 from the early clip, and neither is written.
    parWriter.addIgnoreBucketLabel((byte) 0);


    // Reports over the saving slice that generate set on the shared entity.
    parWriter.save(_progressEntity);
  }


  /**
   * Derives a node ID grid from the labels and writes a hex mesh next to the PAR file.
   */
  private void generateHexMesh()
  {
    // NOTE 既存のバケット配列を元に、粒子（節点）IDのバケット配列を作成する。
    ByteBucketArrayEditor byteBucketEditor = new ByteBucketArrayEditor(_byteBucketArray);
    // Node IDs come from the same labelled grid, so they follow every edit and clip made earlier.
    IntBucketArray3D intBucketArrayParticleID = byteBucketEditor.createNodeIDBucketArray();

    // NOTE 保存処理を行う。
    File fileSave = new File(_dir, _saveFileName + ".msh");


    // The mesh name appends .msh to the PAR name, for example model_0.5_fill3D.par.msh.
    _logger.info("### Start saving : " + fileSave.getAbsolutePath());


    HexMeshFileWriter hesMeshWriter
      = new HexMeshFileWriter(
          _byteBucketArray,
          intBucketArrayParticleID,
          fileSave.getAbsolutePath(),
          _particlePositionType);


    // NOTE ラベル 11 と 0 のバケットは出力対象外とする。
    hesMeshWriter.addIgnoreBucketLabel((byte) 11);
    // The same labels are skipped as in the PAR file, so the mesh and the particles cover the same
    // buckets.
    hesMeshWriter.addIgnoreBucketLabel((byte) 0);


    // Reports over the last slice of the progress bar.
    hesMeshWriter.save(_progressEntity);
  }


  /**
   * 生成された粒子を保存したファイル名を返す。
   *
   * @return 生成された粒子を保存したファイル名を返す。
   */
  public String getGeneratedParticleFileName()
  {
    // Null until init has run on valid input.
    return _saveFileName;
  }


  /**
   * 生成された粒子の配置間隔を返す。
   *
   * @return 生成された粒子の配置間隔を返す。
   */
  public double getInterval()
  {
    // The float interval is widened to double on return.
    return _interval;
  }


  /**
   * 粒子生成にかかわる一連の処理の進捗度を示す小数を返す。
   *
   * @return 粒子生成にかかわる一連の処理の進捗度を示す小数。0.0f ~ 1.0f。
   */
  public float getProgress()
  {
    // Reads the shared entity, which moves through one slice per generate step.
    return _progressEntity.getProgress();
  }


  /**
   * 粒子生成に掛かわる処理を中断する。
   */
  public void cancel()
  {
    // Both flags are set because generate checks _isCanceled while generateImpl and the called
    // steps check the entity.
    _isCanceled = true;
    _progressEntity.cancel();
  }


  /**
   * y方向, z方向の座標に掛ける比率を指定する。<br>
   * 比率が 1 でない場合、init時に節点のy座標に ratioXY、z座標に ratioXZ を掛ける。
   *
   * @param ratioXY y座標に掛ける比率。
   * @param ratioXZ z座標に掛ける比率。
   */
  public void setDistanceRatio(float ratioXY, float ratioXZ)
  {
    // Read only by init, so a call after init has no effect on the nodes.
    _distanceRatioXY = ratioXY;
    _distanceRatioXZ = ratioXZ;
  }


  /**
   * 押し出し生成の方向と位置を指定する。
   *
   * @param extrudeTypeString 押し出しの方向を表す文字列。
   * @param extrudePosition 押し出し方向の軸における押し出し先の座標。
   */
  public void setParticleExtrudeType(String extrudeTypeString, float extrudePosition)
  {
    // Unknown or null strings map to the disabled value 0, which turns extrude off rather than
    // failing.
    _particleExtrudeType = toIntExtrudeType(extrudeTypeString);
    _particleExtrudePosition = extrudePosition;
  }


  /**
   * 粒子のクリップ方式と範囲を指定する。<br>
   * 各軸の最小値と最大値が逆に指定された場合は入れ替えて格納する。
   *
   * @param clipType クリップの方式を表す文字列。
   * @param minX x軸座標の範囲による粒子をクリッピングする際の範囲最小値。
   * @param maxX x軸座標の範囲による粒子をクリッピングする際の範囲最大値。
   * @param minY y軸座標の範囲による粒子をクリッピングする際の範囲最小値。
   * @param maxY y軸座標の範囲による粒子をクリッピングする際の範囲最大値。
   * @param minZ z軸座標の範囲による粒子をクリッピングする際の範囲最小値。
   * @param maxZ z軸座標の範囲による粒子をクリッピングする際の範囲最大値。
   */
  public void setParticleClipType(String clipType, float minX, float maxX, float minY, float maxY, float minZ, float maxZ)
  {
    // The type is stored unchecked. Each axis is ordered on storage: for example minX = 5 and maxX
    // = 1 are stored as 1 and 5.
    _particleClipType = clipType;
    if(minX <= maxX)
    {
      _particleClipPositionXMin = minX;
      _particleClipPositionXMax = maxX;
    }
    else
    {
      _particleClipPositionXMin = maxX;
      _particleClipPositionXMax = minX;
    }
    if(minY <= maxY)
    {
      _particleClipPositionYMin = minY;
      _particleClipPositionYMax = maxY;
    }
    else
    {
      _particleClipPositionYMin = maxY;
      _particleClipPositionYMax = minY;
    }
    if(minZ <= maxZ)
    {
      _particleClipPositionZMin = minZ;
      _particleClipPositionZMax = maxZ;
    }
    else
    {
      _particleClipPositionZMin = maxZ;
      _particleClipPositionZMax = minZ;
    }
  }
  

  /**
   * 粒子の囲み生成の方式を指定する。<br>
   * 範囲はクリップ範囲として指定された値を用いる。
   *
   * @param encloseType 粒子の囲み生成の方式を指定する。
   */
  public void setParticleEncloseType(String encloseType)
  {
    // Enclose reuses the range stored by setParticleClipType, so that setter must supply the
    // range.
    _particleEncloseType = encloseType;
  }


  /**
   * 粒子位置タイプを指定する。
   *
   * @param type 粒子位置タイプを指定する。
   */
  public void setParticlePositionType(String type)
  {
    // Stored unchecked; generateImpl treats null or any non-vertex value as having no extra upper
    // layer and no outside switch.
    _particlePositionType = type;
  }





  /**
   * 層を追加する粒子タイプで追加する層の数を指定する。<br>
   *
   * @param nLayers 追加する層の数。
   */
  public void setNumberOfLayersToAdd(int nLayers)
  {
    // Read when sizing the padding and when adding layers, so it must be set before generate.
    _nLayersToAdd = nLayers;
  }


  /**
   * 現在は何もしない。
   */
  public void setFaceGroupInfomation()
  {
  }


  /**
   * 生成された粒子を PARファイルとして保存するかを指定する。
   *
   * @param toSave 生成された粒子を PARファイルとして保存するかを指定する。
   */
  public void setToSaveParFile(boolean toSave)
  {
    // When false, the saving step gets no progress weight and no PAR file is written.
    _toSaveParFile = toSave;
  }


  /**
   * 生成された粒子をハイブリッドメッシュとして生成するかを指定する。
   *
   * @param toGenerate 生成された粒子をハイブリッドメッシュとして生成するかを指定する。
   */
  public void setToGenerateHexMesh(boolean toGenerate)
  {
    // When true, the hex mesh step gets 20 weight units and runs after saving.
    _toGenerateHexMesh = toGenerate;
  }


  /**
   * 層を追加する粒子タイプで、層の追加前に表面を縮小する処理を行うかを指定する。<br>
   * デフォルトでは、true。<br>
   *
   * @param toShrink 表面を縮小する処理を行うか。
   */
  public void setToShrinkSurface(boolean toShrink)
  {
    // NOTE 値の範囲による状態の優劣判断は行わずそのまま格納。
    _toShrinkSurface = toShrink;
  }





  /**
   * 生成された粒子とサーフェスパッチとの関係を計算し、それを粒子情報として保持させるかを指定する。
   *
   * @param toCompute 生成された粒子とサーフェスパッチとの関係を計算し、それを粒子情報として保持させるかを指定する。
   * @param normalsOfElement 三角形要素の法線ベクトルの配列。nullの場合は節点の法線ベクトルを計算しない。
   */
  public void setToComputeRelationWithSurfacePatch(boolean toCompute, float[] normalsOfElement)
  {
    // NOTE 入力が有効でなければそのままreturn。
    if( !_isValid )
    {
      // Invalid input leaves the option off and _normalsOfNode null.
      return;
    }

    // NOTE 表面パッチとの関係を計算するかどうかの設定値を格納。
    _toComputeRelationWithSurfacePatch = toCompute;


    // NOTE 要素の法線ベクトルを頂点角で重み付けして合算し、節点の法線ベクトルを求める。
    if(_toComputeRelationWithSurfacePatch && normalsOfElement != null)
    {
      // NOTE 節点の法線ベクトルは節点座標の配列と同じ長さで確保する。
      _normalsOfNode = new float[_nodes.length];
      // Starts every node normal at zero so that each triangle can add its angle-weighted normal
      // to its three corners.
      Arrays.fill(_normalsOfNode, 0.0f);
      int i = 0;
      // Walks the current _connectivity in order, so the i-th triple must match the i-th normal
      // triple in normalsOfElement.
      for(int ix3 = 0; ix3 < _connectivity.length; ix3+=3)
      {
        int elementID = i;
        // Node indices times three give the offsets of x in the flat node array.
        int p0x3 = _connectivity[ix3+0]*3;
        int p1x3 = _connectivity[ix3+1]*3;
        int p2x3 = _connectivity[ix3+2]*3;

        // NOTE 要素を構成するノードの座標を読み込む。
        float p0x = _nodes[p0x3+0];
        float p0y = _nodes[p0x3+1];
        float p0z = _nodes[p0x3+2];
        float p1x = _nodes[p1x3+0];
        float p1y = _nodes[p1x3+1];
        float p1z = _nodes[p1x3+2];
        float p2x = _nodes[p2x3+0];
        float p2y = _nodes[p2x3+1];
        float p2z = _nodes[p2x3+2];

        // NOTE 各辺のベクトルを求める
        double v01x = p1x - p0x;
        double v01y = p1y - p0y;
        double v01z = p1z - p0z;

        double v02x = p2x - p0x;
        double v02y = p2y - p0y;
        double v02z = p2z - p0z;

        double v12x = p2x - p1x;
        double v12y = p2y - p1y;
        double v12z = p2z - p1z;


        // NOTE 各辺の長さを求める
        double length01 = Math.sqrt(v01x*v01x+v01y*v01y+v01z*v01z);
        double length02 = Math.sqrt(v02x*v02x+v02y*v02y+v02z*v02z);
        double length12 = Math.sqrt(v12x*v12x+v12y*v12y+v12z*v12z);

        // NOTE 内積を求める
        double ip01_02 = v01x*v02x+v01y*v02y+v01z*v02z;
        // The angle at p1 uses p0 - p1 and p2 - p1, whose dot product equals the negated dot of
        // v01 and v12.
        double ip10_12 = -(v01x*v12x+v01y*v12y+v01z*v12z);
        // The angle at p2 uses p0 - p2 and p1 - p2; both sign flips cancel, leaving the dot of v02
        // and v12.
        double ip20_21 = v02x*v12x+v02y*v12y+v02z*v12z;

        // NOTE 各頂点の角度を求める
        double theta0 = 0.0;
        double theta1 = 0.0;
        double theta2 = 0.0;
        // Edges shorter than 1e-6 leave the angle at 0, so that corner gets no contribution.
        // Example: p0 (0,0,0), p1 (1,0,0), p2 (0,1,0) give theta0 = π/2 and theta1 = theta2 = π/4.
        if(length01 > 1.0e-6f && length02 > 1.0e-6f)
          theta0 = Math.acos(ip01_02 / length01 / length02);
        if(length01 > 1.0e-6f && length12 > 1.0e-6f)
          theta1 = Math.acos(ip10_12 / length01 / length12);
        if(length02 > 1.0e-6f && length12 > 1.0e-6f)
          theta2 = Math.acos(ip20_21 / length02 / length12);

        // NOTE 頂点の法線ベクトルに対して角度の重み付けを行う。
        int elementIDx3 = elementID*3;
        // Reads the element normal at the same index as the triangle being processed.
        float normalX = normalsOfElement[elementIDx3 + 0];
        float normalY = normalsOfElement[elementIDx3 + 1];
        float normalZ = normalsOfElement[elementIDx3 + 2];
        int p0xIndex = p0x3+0;
        // Each corner adds the element normal times its corner angle, so wider corners weigh more
        // in the node normal.
        _normalsOfNode[p0xIndex] += normalX * theta0;
        int p0yIndex = p0x3+1;
        _normalsOfNode[p0yIndex] += normalY * theta0;
        int p0zIndex = p0x3+2;
        _normalsOfNode[p0zIndex] += normalZ * theta0;

        int p1xIndex = p1x3+0;
        _normalsOfNode[p1xIndex] += normalX * theta1;
        int p1yIndex = p1x3+1;
        _normalsOfNode[p1yIndex] += normalY * theta1;
        int p1zIndex = p1x3+2;
        _normalsOfNode[p1zIndex] += normalZ * theta1;

        int p2xIndex = p2x3+0;
        _normalsOfNode[p2xIndex] += normalX * theta2;
        int p2yIndex = p2x3+1;
        _normalsOfNode[p2yIndex] += normalY * theta2;
        int p2zIndex = p2x3+2;
        _normalsOfNode[p2zIndex] += normalZ * theta2;


        // Keeps the element index in step with ix3 / 3.
        ++i;
      }
      // NOTE 重み付けした法線ベクトルを単位化する。
      for(int ix3 = 0; ix3 < _normalsOfNode.length; ix3+=3)
      {
        // Nodes used by no triangle are still zero here.
        float normalX = _normalsOfNode[ix3+0];
        float normalY = _normalsOfNode[ix3+1];
        float normalZ = _normalsOfNode[ix3+2];

        // NOTE 長さを１にする。長さがほぼ 0 の場合は零ベクトルとする。
        double tmpLength = Math.sqrt(normalX*normalX + normalY*normalY + normalZ*normalZ);
        // Sums shorter than 1e-6, such as two opposite element normals cancelling, become the zero
        // vector instead of being divided by near zero.
        if(tmpLength > 1.0e-6f)
        {
          normalX /= tmpLength;
          normalY /= tmpLength;
          normalZ /= tmpLength;
        }
        else
        {
          normalX = 0.0f;
          normalY = 0.0f;
          normalZ = 0.0f;
        }


        _normalsOfNode[ix3+0] = normalX;
        _normalsOfNode[ix3+1] = normalY;
        _normalsOfNode[ix3+2] = normalZ;
      }
    }

  }


  /**
   * 最短距離算出の計算方式を変更するかを指定する。
   *
   * @param toChangeMethodToComputeDistance 最短距離算出の計算方式を変更するかを指定する。
   * @param faceGroup 各面が属する面グループの情報。
   */
  public void setToChangeMethodToComputeDistance(boolean toChangeMethodToComputeDistance, int[] faceGroup)
  {
    // This overload keeps the current ratio, which is 0.1 unless set before.
    _toChangeMethodToComputeDistance = toChangeMethodToComputeDistance;
    _faceGroup = faceGroup;
  }


  /**
   * 最短距離算出の計算方式を変更するかと、変更する場合の比率を指定する。
   *
   * @param toChangeMethodToComputeDistance 最短距離算出の計算方式を変更するかを指定する。
   * @param faceGroup 各面が属する面グループの情報。
   * @param ratio 計算方式の変更に用いる比率。
   */
  public void setToChangeMethodToComputeDistance(boolean toChangeMethodToComputeDistance, int[] faceGroup, float ratio)
  {
    // Also sets the ratio that the relation step forwards to the checker.
    _toChangeMethodToComputeDistance = toChangeMethodToComputeDistance;
    _faceGroup = faceGroup;
    _ratioToChangeMethodToComputeDistance = ratio;
  }


  /**
   * 表面パッチとの距離と法線ベクトルの向きを反転するかを指定する。
   *
   * @param toReverseSurfacePatch 表面パッチとの距離と法線ベクトルの向きを反転するかを指定する。
   */
  public void setToReverseSurfacePatch(boolean toReverseSurfacePatch)
  {
    // Flips the reversal chosen by particle type in computeRelationWithSurfacePatch.
    _toReverseSurfacePatch = toReverseSurfacePatch;
  }


  /**
   * 生成された粒子のうち、表面パッチとの距離が負のものを削除するかを指定する。
   *
   * @param toRemoveNegativeDistanceParticles 生成された粒子のうち、表面パッチとの距離が負のものを削除するかを指定する。
   */
  public void setToRemoveNegativeDistanceParticles(boolean toRemoveNegativeDistanceParticles)
  {
    // Applied after any reversal, so the sign it tests is the final one.
    _toRemoveNegativeDistanceParticles = toRemoveNegativeDistanceParticles;
  }


  /**
   * バケットの中心から最も近い表面パッチの要素IDの配列を計算するかを指定する。
   *
   * @param toComputeNearestElementID 最も近い要素IDの配列を計算するか。
   */
  public void setToComputeNearestElementID(boolean toComputeNearestElementID)
  {
    // Must be set before generate; the checker is configured before check runs.
    _toComputeNearestElementID = toComputeNearestElementID;
  }


  /**
   * 粒子保存ファイル名の形式を取得する。
   *
   * @param saveFileName 保存ファイルの語幹となる文字列を指定する。
   * @param interval 粒子配置位置間隔を表す値を指定する。
   * @param particleType 粒子配置タイプを表す文字列を指定する。
   *
   * @return 粒子保存ファイル名をフォーマットした文字列を返す。
   */
  public static String formatSaveFileName(String saveFileName, double interval, String particleType)
  {
    // Up to six decimals with trailing zeros dropped. Example: stem model, interval 0.5 and fill3D
    // give model_0.5_fill3D.par, and 0.1f widened to double still prints as 0.1. The decimal
    // separator follows the default locale.
    DecimalFormat intervalFormat = new DecimalFormat("##0.######");
    String formatedFileName
      = saveFileName + "_" + intervalFormat.format(interval) + "_" + particleType + ".par";
    return formatedFileName;
  }


  /**
   * 指定された文字列が有効な粒子座標タイプを示すものか否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列が有効なものであればtrueを返す。
   */
  public static boolean isValidParticlePositionType(String type)
  {
    // Case-insensitive; null and any other string give false.
    boolean isValid = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_POSITION_TYPE_CENTER_OF_BUCKETS)
          || type.equalsIgnoreCase(PARTICLE_POSITION_TYPE_VERTEX_OF_BUCKETS) )
      {
        isValid = true;
      }
    }
    return isValid;
  }


  /**
   * 指定された文字列が示す粒子座標タイプに対応する整数値を返す。
   *
   * @param type 粒子座標タイプを表す文字列。
   *
   * @return 指定された文字列に対応する整数値を返す<br>
   *         または、 <code>PARTICLE_POSITION_TYPE_UNKNOWN_INT</code>を返す。
   */
  public static int toIntParticlePositionType(String type)
  {
    // Example: CENTEROFBUCKETS gives 1000, vertexofbuckets gives 2000, and null or an unknown
    // string gives 0.
    int typeInt = PARTICLE_POSITION_TYPE_UNKNOWN_INT;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_POSITION_TYPE_CENTER_OF_BUCKETS) )
      {
        typeInt = PARTICLE_POSITION_TYPE_CENTER_OF_BUCKETS_INT;
      }
      else if( type.equalsIgnoreCase(PARTICLE_POSITION_TYPE_VERTEX_OF_BUCKETS) )
      {
        typeInt = PARTICLE_POSITION_TYPE_VERTEX_OF_BUCKETS_INT;
      }
    }
    return typeInt;
  }


  /**
   * 指定された文字列が有効な粒子タイプを示すものか否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列が有効なものであればtrueを返す。
   */
  public static boolean isValidParticleType(String type)
  {
    // Accepts the twenty type strings in any letter case: five shapes, each in 3D and in the XY,
    // XZ and YZ planes.
    boolean isValid = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_FILL_3D)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_3D)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_3D)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_3D)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_3D)

       || type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XY)

       || type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XZ)

       || type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_YZ)
        )
      {
        isValid = true;
      }
    }
    return isValid;
  }


  /**
   * 指定された文字列示す粒子タイプ が 3D粒子か否かを判定して返す。
   *
   * @param type 3D粒子か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が 3D粒子タイプを表す文字列であれば trueを返す。
   */
  public static boolean is3DParticleType(String type)
  {
    // True only for the five 3D types; null gives false.
    boolean is3D = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_FILL_3D)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_3D)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_3D)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_3D)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_3D)
        )
      {
        is3D = true;
      }
    }
    return is3D;
  }


  /**
   * 指定された文字列示す粒子タイプ が 2次元面粒子か否かを判定して返す。
   *
   * @param type 2次元面粒子か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が 2次元面粒子タイプを表す文字列であれば trueを返す。
   */
  public static boolean is2DParticleType(String type)
  {
    // True for all fifteen plane types; init uses it to decide on flattening.
    boolean is2D = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XY)

       || type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XZ)

       || type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_YZ)
        )
      {
        is2D = true;
      }
    }
    return is2D;
  }


  /**
   * 指定された文字列示す粒子タイプ が 2次元粒子でXY面に沿うように作られる形態か否かを判定して返す。
   *
   * @param type 2次元粒子でXY面に沿うように作られる形態か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が XY面の2次元粒子タイプを表す文字列であれば trueを返す。
   */
  public static boolean is2DXYParticleType(String type)
  {
    // XY types pad x and y and flatten z.
    boolean is2DXY = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XY)
        )
      {
        is2DXY = true;
      }
    }
    return is2DXY;
  }


  /**
   * 指定された文字列示す粒子タイプ が 2次元粒子でXZ面に沿うように作られる形態か否かを判定して返す。
   *
   * @param type 2次元粒子でXZ面に沿うように作られる形態か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が XZ面の2次元粒子タイプを表す文字列であれば trueを返す。
   */
  public static boolean is2DXZParticleType(String type)
  {
    // XZ types pad x and z and flatten y.
    boolean is2DXZ = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XZ)
        )
      {
        is2DXZ = true;
      }
    }
    return is2DXZ;
  }


  /**
   * 指定された文字列示す粒子タイプ が 2次元粒子でYZ面に沿うように作られる形態か否かを判定して返す。
   *
   * @param type 2次元粒子でYZ面に沿うように作られる形態か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が YZ面の2次元粒子タイプを表す文字列であれば trueを返す。
   */
  public static boolean is2DYZParticleType(String type)
  {
    // YZ types pad y and z and flatten x.
    boolean is2DYZ = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_YZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_YZ)
        )
      {
        is2DYZ = true;
      }
    }
    return is2DYZ;
  }


  /**
   * 指定された文字列示す粒子タイプが充填状態に粒子を配置する形態か否かを判定して返す。
   *
   * @param type 充填状態に粒子を配置する形態か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が充填状態に粒子を配置する形態を表す文字列であれば trueを返す。
   */
  public static boolean isFillParticleType(String type)
  {
    // The four fill types; they fill only and are reversed by default in the relation step.
    boolean isFill = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_FILL_3D) 
       || type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_FILL_2D_YZ)
        )
      {
        isFill = true;
      }
    }
    return isFill;
  }


  /**
   * 指定された文字列示す粒子タイプ が表面状態に粒子を配置する形態か否かを判定して返す。
   *
   * @param type 表面状態に粒子を配置する形態か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が表面状態に粒子を配置する形態を表す文字列であれば trueを返す。
   */
  public static boolean isShellParticleType(String type)
  {
    // Only the plain shell types; bold and layered shells are not included.
    boolean isShell = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_3D) 
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_2D_YZ)
        )
      {
        isShell = true;
      }
    }
    return isShell;
  }


  /**
   * 指定された文字列示す粒子タイプ が外太り表面粒子の形態か否かを判定して返す。
   *
   * @param type 外太り表面粒子の形態か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が外太り表面粒子の形態を表す文字列であれば trueを返す。
   */
  public static boolean isShellBoldParticleType(String type)
  {
    // Bold types get extra padding and add layers after non-surface buckets are deleted.
    boolean isShellBold = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_3D) 
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_BOLD_2D_YZ)
        )
      {
        isShellBold = true;
      }
    }
    return isShellBold;
  }


  /**
   * 指定された文字列示す粒子タイプ が表面の外側に層を追加する形態か否かを判定して返す。
   *
   * @param type 表面の外側に層を追加する形態か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が表面の外側に層を追加する形態を表す文字列であれば trueを返す。
   */
  public static boolean isShellWithOuterLayersParticleType(String type)
  {
    // Outer-layer types fill, optionally shrink, then add layers with the flag true.
    boolean isShellWithOuter = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_3D) 
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_YZ)
        )
      {
        isShellWithOuter = true;
      }
    }
    return isShellWithOuter;
  }


  /**
   * 指定された文字列示す粒子タイプ が表面の内側に層を追加する形態か否かを判定して返す。
   *
   * @param type 表面の内側に層を追加する形態か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が表面の内側に層を追加する形態を表す文字列であれば trueを返す。
   */
  public static boolean isShellWithInnerLayersParticleType(String type)
  {
    // Inner-layer types pick their flags from the region count and are reversed by default in the
    // relation step.
    boolean isShellWithInner = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_3D) 
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_YZ)
        )
      {
        isShellWithInner = true;
      }
    }
    return isShellWithInner;
  }

  /**
   * 指定された文字列示す粒子タイプ が表面に層（内側・外側を問わず）を追加する形態であるか否かを判定して返す。
   *
   * @param type 層を追加する形態か否かを判定したい文字列を指定する。
   *
   * @return 指定された文字列が層を追加する形態を表す文字列であれば trueを返す。
   */
  public static boolean isAddLayersParticleType(String type)
  {
    // Outer or inner layer types, eight in all; bold types are not included even though they also
    // add layers.
    boolean toAddLayers = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_3D) 
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_2D_YZ)
      || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_3D) 
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XY)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_XZ)
       || type.equalsIgnoreCase(PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_2D_YZ)
        )
      {
        toAddLayers = true;
      }
    }
    return toAddLayers;
  }


  /**
   * 指定された文字列が有効な押し出しタイプを示すものか否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列が有効なものであればtrueを返す。
   */
  public static boolean isValidExtrudeType(String type)
  {
    // disabled counts as valid, so this checks spelling, not whether extrude is on.
    boolean isValid = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_EXTRUDE_TYPE_DISABLED)
        || type.equalsIgnoreCase(PARTICLE_EXTRUDE_TYPE_X)
        || type.equalsIgnoreCase(PARTICLE_EXTRUDE_TYPE_Y)
        || type.equalsIgnoreCase(PARTICLE_EXTRUDE_TYPE_Z) )
      {
        isValid = true;
      }
    }
    return isValid;
  }


  /**
   * 粒子の押し出し生成が有効か否かを返す。
   *
   * @param typeInt 粒子押し出しタイプを表す内部定数のいずれかを代入する。
   *
   * @return 粒子の押し出し生成が有効であればtrueを返す。
   */
  public static boolean isExtrudeEnabled(int typeInt)
  {
    // The cases fall through on purpose, so codes 100, 200 and 300 all reach the assignment; 0 and
    // every other value give false.
    boolean isEnabled = false;
    switch(typeInt)
    {
      case PARTICLE_EXTRUDE_TYPE_X_INT:
        ;
      case PARTICLE_EXTRUDE_TYPE_Y_INT:
        ;
      case PARTICLE_EXTRUDE_TYPE_Z_INT:
        isEnabled = true;
    }
    return isEnabled;
  }


  private int toIntExtrudeType(String typeString)
  {
    // disabled and unknown strings both stay 0.
    int typeInt = PARTICLE_EXTRUDE_TYPE_DISABLED_INT;
    if( typeString != null )
    {
      if( typeString.equalsIgnoreCase(PARTICLE_EXTRUDE_TYPE_X) )
      {
        typeInt = PARTICLE_EXTRUDE_TYPE_X_INT;
      }
      else if( typeString.equalsIgnoreCase(PARTICLE_EXTRUDE_TYPE_Y) )
      {
        typeInt = PARTICLE_EXTRUDE_TYPE_Y_INT;
      }
      else if( typeString.equalsIgnoreCase(PARTICLE_EXTRUDE_TYPE_Z) )
      {
        typeInt = PARTICLE_EXTRUDE_TYPE_Z_INT;
      }
    }
    return typeInt;
  }


  /**
   * 指定された文字列が有効なクリップタイプを示すものか否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列が有効なものであればtrueを返す。
   */
  public static boolean isValidClipType(String type)
  {
    // disabled counts as valid, so this checks spelling, not whether clipping is on.
    boolean isValid = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_DISABLED)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_X)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_Y)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_Z)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XY)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XZ)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_YZ)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XYZ) )
      {
        isValid = true;
      }
    }
    return isValid;
  }


  /**
   * 軸座標の範囲による粒子のクリッピングが有効か否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列がクリッピングを示す状態文字列ならばtrueを返す。
   */
  public static boolean isClipEnabled(String type)
  {
    // Every clip type except disabled; generateImpl uses it to run both clip passes.
    boolean isEnabled = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_X)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_Y)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_Z)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XY)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XZ)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_YZ)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XYZ) )
      {
        isEnabled = true;
      }
    }
    return isEnabled;
  }





  /**
   * 粒子プロパティの x軸座標の範囲によるクリッピングが有効か否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列がx軸座標の範囲によるクリッピングを示唆する状態文字列ならばtrueを返す。
   */
  public static boolean isClipXEnabled(String type)
  {
    // True for each type that includes x; adjustBoundingBoxForClip uses it to replace the x
    // extent.
    boolean isEnabled = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_X)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XY)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XZ)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XYZ) )
      {
        isEnabled = true;
      }
    }
    return isEnabled;
  }





  /**
   * 粒子プロパティの y軸座標の範囲によるクリッピングが有効か否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列がy軸座標の範囲によるクリッピングを示唆する状態文字列ならばtrueを返す。
   */
  public static boolean isClipYEnabled(String type)
  {
    // True for each type that includes y.
    boolean isEnabled = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_Y)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XY)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_YZ)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XYZ) )
      {
        isEnabled = true;
      }
    }
    return isEnabled;
  }









  /**
   * 粒子プロパティの z軸座標の範囲によるクリッピングが有効か否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列がz軸座標の範囲によるクリッピングを示唆する状態文字列ならばtrueを返す。
   */
  public static boolean isClipZEnabled(String type)
  {
    // True for each type that includes z.
    boolean isEnabled = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_Z)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XZ)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_YZ)
        || type.equalsIgnoreCase(PARTICLE_CLIP_TYPE_XYZ) )
      {
        isEnabled = true;
      }
    }
    return isEnabled;
  }


  /**
   * 指定された文字列が有効な囲み生成タイプを示すものか否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列が有効なものであればtrueを返す。
   */
  public static boolean isValidEnclseType(String type)
  {
    // disabled counts as valid here too.
    boolean isValid = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_DISABLED)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_X)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_Y)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_Z)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XY)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XZ)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_YZ)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XYZ) )
      {
        isValid = true;
      }
    }
    return isValid;
  }


  /**
   * 軸座標の範囲による粒子の囲み生成が有効か否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列が囲み生成を示唆する状態文字列ならばtrueを返す。
   */
  public static boolean isEncloseEnabled(String type)
  {
    // Every enclose type except disabled.
    boolean isEnabled = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_X)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_Y)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_Z)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XY)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XZ)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_YZ)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XYZ) )
      {
        isEnabled = true;
      }
    }
    return isEnabled;
  }


  /**
   * 粒子プロパティの x軸座標の範囲による囲み生成が有効か否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列がx軸座標の範囲による囲み生成を示唆する状態文字列ならばtrueを返す。
   */
  public static boolean isEncloseXEnabled(String type)
  {
    // True for each type that includes x; when x is not clipped, the x extent is widened to the
    // range.
    boolean isEnabled = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_X)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XY)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XZ)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XYZ) )
      {
        isEnabled = true;
      }
    }
    return isEnabled;
  }





  /**
   * 粒子プロパティの y軸座標の範囲による囲み生成が有効か否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列がy軸座標の範囲による囲み生成を示唆する状態文字列ならばtrueを返す。
   */
  public static boolean isEncloseYEnabled(String type)
  {
    // True for each type that includes y.
    boolean isEnabled = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_Y)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XY)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_YZ)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XYZ) )
      {
        isEnabled = true;
      }
    }
    return isEnabled;
  }









  /**
   * 粒子プロパティの z軸座標の範囲による囲み生成が有効か否かを返す。
   *
   * @param type 文字列を指定してその有効性を検証する。
   *
   * @return 指定された文字列がz軸座標の範囲による囲み生成を示唆する状態文字列ならばtrueを返す。
   */
  public static boolean isEncloseZEnabled(String type)
  {
    // True for each type that includes z.
    boolean isEnabled = false;
    if( type != null )
    {
      if( type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_Z)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XZ)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_YZ)
        || type.equalsIgnoreCase(PARTICLE_ENCLOSE_TYPE_XYZ) )
      {
        isEnabled = true;
      }
    }
    return isEnabled;
  }








  /**
   * バウンディングボックスの最小座標と範囲を求める。
   *
   * @param nodes 節点座標値群の float ベクトルを指定する。
   * @param min 最小座標値を格納するための Pointクラスのインスタンス。null でなければ値が格納される。
   * @param range 範囲幅を格納するための Pointクラスのインスタンス。null でなければ値が格納される。
   */
  public static void computeBoudingBox(float[] nodes, Point3f min, Point3f range)
  {
    // NOTE ノードの最小と最大を同時に求める。
    float minX = nodes[0];
    // Starts from the first node, so nodes must hold at least one triple.
    float minY = nodes[1];
    float minZ = nodes[2];

    float maxX = nodes[0];
    float maxY = nodes[1];
    float maxZ = nodes[2];
    // The loop starts at the second node because the first already seeds min and max.
    for(int ix3 = 3; ix3 < nodes.length; ix3+=3)
    {
      float tmpX = nodes[ix3+0];
      float tmpY = nodes[ix3+1];
      float tmpZ = nodes[ix3+2];

      if(tmpX < minX){ minX = tmpX; }
      if(tmpY < minY){ minY = tmpY; }
      if(tmpZ < minZ){ minZ = tmpZ; }

      if(tmpX > maxX){ maxX = tmpX; }
      if(tmpY > maxY){ maxY = tmpY; }
      if(tmpZ > maxZ){ maxZ = tmpZ; }
    }


    // NOTE 値をそれぞれのインスタンスへ格納。
    if( min != null )
    {
      // Null targets are skipped, so a caller can ask for only min or only range.
      min.x = minX;
      min.y = minY;
      min.z = minZ;
    }
    if( range != null )
    {
      // The range is max minus min per axis and is zero when every node shares that coordinate.
      range.x = maxX - minX;
      range.y = maxY - minY;
      range.z = maxZ - minZ;
    }


    return;
  }


  /**
   * 押し出し生成の範囲に対しバウンディングボックスの調整を行う。
   */
  private void adjustBoundingBoxForExtrude()
  {
    // Widens only the extrude axis. Example: box x in [0, 10] with position -5 becomes min -5 and
    // range 15, while position 4 leaves the box unchanged.
    if( isExtrudeEnabled(_particleExtrudeType) )
    {
      // NOTE 押し出し方向の軸について、押し出し位置を含むように min と range を広げる。
      
      if( _particleExtrudeType == PARTICLE_EXTRUDE_TYPE_X_INT )
      {
        float min = _min.x;
        float max = _min.x + _range.x;
        
        if( min > _particleExtrudePosition ){ min = _particleExtrudePosition; }
        if( max < _particleExtrudePosition ){ max = _particleExtrudePosition; }
        
        _min.x = min;
        _range.x = max - min;
        
      }
      if( _particleExtrudeType == PARTICLE_EXTRUDE_TYPE_Y_INT )
      {
        float min = _min.y;
        float max = _min.y + _range.y;
        
        if( min > _particleExtrudePosition ){ min = _particleExtrudePosition; }
        if( max < _particleExtrudePosition ){ max = _particleExtrudePosition; }
        
        _min.y = min;
        _range.y = max - min;
        
      }
      if( _particleExtrudeType == PARTICLE_EXTRUDE_TYPE_Z_INT )
      {
        float min = _min.z;
        float max = _min.z + _range.z;
        
        if( min > _particleExtrudePosition ){ min = _particleExtrudePosition; }
        if( max < _particleExtrudePosition ){ max = _particleExtrudePosition; }
        
        _min.z = min;
        _range.z = max - min;
      }
    }
  }


  /**
   * クリッピング・囲み生成の範囲に対しバウンディングボックスの調整を行う。
   */
  private void adjustBoundingBoxForClip()
  {
    // Clip on an axis replaces the extent even when that shrinks it, while enclose only widens.
    // Example: model x in [0, 10] clipped to [2, 3] gives min 2 and range 1, whereas enclose with
    // [2, 3] keeps [0, 10].
    if( isClipXEnabled(_particleClipType) )
    {
      _min.x = _particleClipPositionXMin;
      _range.x = _particleClipPositionXMax - _particleClipPositionXMin;
    }
    else if( isEncloseXEnabled(_particleEncloseType) )
    {
      float tmpmin = _min.x;
      float tmpmax = _min.x + _range.x;
      
      if( tmpmin > _particleClipPositionXMin ){ tmpmin = _particleClipPositionXMin; }
      if( tmpmax < _particleClipPositionXMax ){ tmpmax = _particleClipPositionXMax; }
      
      _min.x = tmpmin;
      _range.x = tmpmax - tmpmin;
    }


    if( isClipYEnabled(_particleClipType) )
    {
      _min.y = _particleClipPositionYMin;
      _range.y = _particleClipPositionYMax - _particleClipPositionYMin;
    }
    else if( isEncloseYEnabled(_particleEncloseType) )
    {
      float tmpmin = _min.y;
      float tmpmax = _min.y + _range.y;
      
      if( tmpmin > _particleClipPositionYMin ){ tmpmin = _particleClipPositionYMin; }
      if( tmpmax < _particleClipPositionYMax ){ tmpmax = _particleClipPositionYMax; }
      
      _min.y = tmpmin;
      _range.y = tmpmax - tmpmin;
    }


    if( isClipZEnabled(_particleClipType) )
    {
      _min.z = _particleClipPositionZMin;
      _range.z = _particleClipPositionZMax - _particleClipPositionZMin;
    }
    else if( isEncloseZEnabled(_particleEncloseType) )
    {
      float tmpmin = _min.z;
      float tmpmax = _min.z + _range.z;
      
      if( tmpmin > _particleClipPositionZMin ){ tmpmin = _particleClipPositionZMin; }
      if( tmpmax < _particleClipPositionZMax ){ tmpmax = _particleClipPositionZMax; }
      
      _min.z = tmpmin;
      _range.z = tmpmax - tmpmin;
    }
  }


  /**
   * バケット生成処理を行う前に、2次元粒子生成タイプや距離比率の指定に応じて
   * _nodes, _connectivityの補正を行う。
   */
  private void processNodesBeforeBucketCreation()
  {
    // Classifies the type once; only one of the plane flags can be true.
    boolean is2D
      = is2DParticleType(_particleType);
    boolean isXY
      = is2DXYParticleType(_particleType);
    boolean isXZ
      = is2DXZParticleType(_particleType);
    boolean isYZ
      = is2DYZParticleType(_particleType);


    // Drops triangles whose three corners land on one point in the plane; triangles seen edge-on
    // with distinct projected points are kept.
    if( is2D )
    {
      // NOTE 残す要素数が事前に不明なため、1回目のループで数え、2回目のループで格納する。
      int LOOP_COUNT = 0;
      // The first pass counts the triangles to keep and the second pass copies them into an array
      // of exactly that size.
      int LOOP_PUT = 1;
      int[] tmpConnectivity = null;
      for(int loop = 0; loop < 2; ++loop)
      {
        int count = 0;
        int countX3 = 0;
        for(int ix3 = 0; ix3 < _connectivity.length; ix3+=3)
        {
          // NOTE 各要素を構成する節点ID、座標群を取得。
          int p0 = _connectivity[ix3+0];
          int p1 = _connectivity[ix3+1];
          int p2 = _connectivity[ix3+2];

          int p0x3 = p0*3;
          int p1x3 = p1*3;
          int p2x3 = p2*3;

          float p0x = _nodes[p0x3+0];
          float p0y = _nodes[p0x3+1];
          float p0z = _nodes[p0x3+2];
          float p1x = _nodes[p1x3+0];
          float p1y = _nodes[p1x3+1];
          float p1z = _nodes[p1x3+2];
          float p2x = _nodes[p2x3+0];
          float p2y = _nodes[p2x3+1];
          float p2z = _nodes[p2x3+2];


          // NOTE 生成面へ投影すると3点が同一点に重なる要素を除去する。
          boolean flgRemain = false;

          // Example for XY: corners (0,0,1), (0,0,2) and (0,0,3) all project to (0,0) and are
          // removed.
          if( isXY && !(    p0x == p1x && p0x == p2x
                         && p0y == p1y && p0y == p2y) )
          {
            flgRemain = true;
          }
          else if( isXZ && !(    p0x == p1x && p0x == p2x
                              && p0z == p1z && p0z == p2z) )
          {
            flgRemain = true;
          }
          else if( isYZ && !(    p0y == p1y && p0y == p2y
                              && p0z == p1z && p0z == p2z) )
          {
            flgRemain = true;
          }

          // NOTE 除去の場合はなにもしない。除去しない場合はカウントを和算。
          if(flgRemain)
          {
            // Only the second pass writes, after the array has been sized.
            if(loop == LOOP_PUT)
            {
              // NOTE 上記までによる条件を満たす場合は格納。
              tmpConnectivity[countX3+0] = p0;
              tmpConnectivity[countX3+1] = p1;
              tmpConnectivity[countX3+2] = p2;
            }
            ++count;
            countX3+=3;
          }
        }

        // NOTE 残す要素数分の接続性情報の配列を確保する。
        if(loop == LOOP_COUNT)
        {
          // Sized by the count from the first pass, so the second pass fills it exactly.
          tmpConnectivity = new int[count*3];
        }
      }

      // Example: 100 triangles with 92 kept log 8 omitted.
      int nOmmited = (_connectivity.length - tmpConnectivity.length)/3;
      _logger.info("Number of omitted elements : " + nOmmited);

      // NOTE 新たに構成した配列に置き換える。
      _connectivity = tmpConnectivity;
    }


    // NOTE 座標の距離比率を持たせる処理。
    if( is2D || _distanceRatioXY != DEFAULT_DISTANCE_RATIO || _distanceRatioXZ != DEFAULT_DISTANCE_RATIO )
    {
      // A new node array is built, so the caller's array is left as it was.
      float[] tmpNodes = _nodes;
      _nodes = new float[tmpNodes.length];
      for(int ix3 = 0; ix3 < tmpNodes.length; ix3+=3)
      {
        _nodes[ix3+0] = tmpNodes[ix3+0];
        // For 2D types the perpendicular coordinate is overwritten after scaling, so the ratio on
        // that axis has no effect. Example: interval 0.5 puts every node at 0.25 on that axis.
        _nodes[ix3+1] = tmpNodes[ix3+1]*_distanceRatioXY;
        _nodes[ix3+2] = tmpNodes[ix3+2]*_distanceRatioXZ;

        // NOTE 2次元の場合、生成面に垂直な座標を間隔の半分に揃える。
        if(isXY){ _nodes[ix3+2] = _interval/2.0f; }
        else if(isXZ){ _nodes[ix3+1] = _interval/2.0f; }
        else if(isYZ){ _nodes[ix3+0] = _interval/2.0f; }
      }
      // init calls this before it assigns a new _range, so any change here is replaced by the box
      // computed right after.
      if( _range != null )
      {
        _range.y *= _distanceRatioXY;
        _range.z *= _distanceRatioXZ;

        // NOTE 2次元の場合、生成面に垂直な方向の範囲を間隔に揃える。
        if(isXY){ _range.z = _interval; }
        else if(isXZ){ _range.y = _interval; }
        else if(isYZ){ _range.x = _interval; }
      }

      // Logged on every pass through this block, including 2D runs where both ratios are 1.
      _logger.info("ratio : Y " + _distanceRatioXY + " : Z " + _distanceRatioXZ);
    }

  }
}
