/*
 * Parses a UCD ASCII mesh file into flat arrays, which callers fetch through the getters after
 * read() returns. read() walks the file strictly in order: a header integer, a "data" cycle type
 * line, a "step1" line, the node and element counts, one coordinate line per node, one tetrahedron
 * per element line, then per-node float data with its component names. Each stage runs only while
 * _isSuccess is still true, and any parse error or early end of file is caught once and sets
 * _isSuccess to false. cancel() sets a volatile flag that the per-node and per-element loops check
 * before each line.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedReader;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * UCDテキストファイルリーダークラス
 */
public class UCDAsciiFileReader implements AcceptableFileReader
{

    // //////////////////////////////////////////////////////////
    // 定数

    // データ種別
    private static final String KEY_CYCLE_TYPE_DATA = "data";

    // サイクル情報
    private static final String KEY_STEP_1 = "step1";

    // 要素種別
    private static final String KEY_ELEMENT_TYPE_TET = "tet";

    // 次元数
    private static final int NUM_DIMENSION = 3;

    // //////////////////////////////////////////////////////////
    // フィールド


    private Logger _logger = Logger.getLogger (this.getClass ().getName ());

    /**
     * Source of the stream that read() opens through IOUtil; set once in the constructor.
     */
    private FileEntity _fileEntity;


    // 読み込みデータ
    private float[] _coords;
    /**
     * Zero-based node indices, _nNodesPerElement per element, laid out element after element.
     */
    private int[] _connectivity;
    private int _nNodes;
    private int _nElements;
    /**
     * Set to 4 only once the first element line is found to be "tet"; stays 0 if element parsing
     * never gets that far.
     */
    private int _nNodesPerElement;

    /**
     * Indexed [component][node], so each row holds one data component for all nodes.
     */
    private float[][] _valuesFloat;
    private int[][] _valuesInt;

    private String[] _labelsInt;
    private String[] _labelsFloat;

    /**
     * Set at the start of read(); the getters may return arrays that are null or only partly
     * filled unless this is true.
     */
    private boolean _isSuccess;


    private float _progress;
    /**
     * Volatile so that a cancel() from another thread is seen by the read loops.
     */
    private volatile boolean _isCanceled;


    // //////////////////////////////////////////////////////////
    // public メソッド

    public UCDAsciiFileReader (FileEntity fileEntity)
    {
        // The reader's logger follows the viewer-wide log level.
        _logger.setLevel (Common.GLOBAL_LOG_LEVEL);

        _fileEntity = fileEntity;

        // A new reader starts uncancelled; nothing here resets the flag again, so a cancelled
        // reader stays cancelled on later read() calls.
        _isCanceled = false;
        _progress = 0f;

    }


    /**
     * UCDテキストファイル読み込み
     */
    @Override
    public void read ()
    {

        _isSuccess = true;

        _logger.info ("### Start reading file : " + _fileEntity.getPath ());
        // バッファ読み込み
        BufferedReader br = null;
        String line = null;
        String[] lineSplit = null;
        _progress = 0f;

        boolean isNIOMode;

        try
        {
            isNIOMode = false;
            // The false argument selects the non-NIO path of IOUtil.getBufferedReader.
            br = IOUtil.getBufferedReader (this._fileEntity, isNIOMode);
        }
        catch (Exception e)
        {
            _isSuccess = false;
            _logger.warning ("Failed to open file : " + _fileEntity.getPath ());
        }

        // If opening failed, br stays null and no parsing is tried; the close step below skips a
        // null reader.
        if (_isSuccess)
        {
            int linecount = 0;
            try
            {

                // 1行目：整数(値は未使用、形式チェックのみ)
                if (_isSuccess)
                {
                    line = br.readLine ();
                    linecount++;
                    // The value is thrown away; a line that is not an integer throws and ends the
                    // read through the catch below.
                    Integer.parseInt (line.trim ());
                }

                // 2行目：サイクルタイプ
                if (_isSuccess)
                {
                    // readLine returns null at end of file, so a truncated file fails with an
                    // exception on the next use of line and is handled by the catch.
                    line = br.readLine ();
                    linecount++;
                    String cycleType = line.trim ();
                    if (!cycleType.equals (KEY_CYCLE_TYPE_DATA))
                    {
                        _isSuccess = false;
                        _logger.warning ("Cycle type is not \"" + KEY_CYCLE_TYPE_DATA + "\" : cycle type=" + cycleType);
                    }
                }


                // 3行目： サイクル情報
                if (_isSuccess)
                {
                    line = br.readLine ();
                    linecount++;
                    // Only a prefix test without trimming, so "step1" must start in the first
                    // column.
                    if (!line.startsWith (KEY_STEP_1))
                    {
                        _isSuccess = false;
                        _logger.warning ("\"" + KEY_STEP_1 + "\" not found");
                    }
                }


                // 4行目：節点数、要素数、節点属性数、要素属性数
                if (_isSuccess)
                {
                    line = br.readLine ();
                    linecount++;
                    // Splitting on whitespace runs gives an empty first token if the line has
                    // leading spaces, which makes parseInt throw; the counts must start in the
                    // first column.
                    lineSplit = line.split ("[\\s]+");
                    this._nNodes = Integer.parseInt (lineSplit[0]);
                    this._nElements = Integer.parseInt (lineSplit[1]);
                    // 他は未使用

                    _logger.info ("nNodes=" + _nNodes + " : nElements=" + _nElements);

                    // Both checks run, so two warnings are logged when both counts are
                    // non-positive.
                    if (_nNodes <= 0)
                    {
                        _isSuccess = false;
                        _logger.warning ("Number of nodes must be positive integer : nNodes=" + _nNodes);
                    }
                    if (_nElements <= 0)
                    {
                        _isSuccess = false;
                        _logger.warning ("Number of elements must be positive integer : nElements=" + _nElements);
                    }
                }


                // 節点座標
                if (_isSuccess)
                {

                    // Node i's x, y and z sit at 3i, 3i+1 and 3i+2; for example, the third node
                    // (i=2) fills indices 6, 7 and 8.
                    _coords = new float[_nNodes * NUM_DIMENSION];
                    int ix3 = 0;
                    for (int i = 0; i < _nNodes; i++, ix3 += NUM_DIMENSION)
                    {
                        // The cancel check comes before the line is read, so a cancel stops the
                        // loop at a line boundary.
                        if (_isCanceled)
                        {
                            _isSuccess = false;
                            break;
                        }
                        line = br.readLine ();
                        linecount++;
                        lineSplit = line.split ("[\\s]+");
                        // 節点IDは未使用(形式チェックのみ)
                        Integer.parseInt (lineSplit[0]);
                        // Coordinates are placed by line order, not by the node ID in column 0, so
                        // node lines must appear in ID order.
                        float x = Float.parseFloat (lineSplit[1]);
                        float y = Float.parseFloat (lineSplit[2]);
                        float z = Float.parseFloat (lineSplit[3]);

                        this._coords[ix3 + 0] = x;
                        this._coords[ix3 + 1] = y;
                        this._coords[ix3 + 2] = z;
                    }

                }


                // 要素
                if (_isSuccess)
                {
                    // A first allocation made before the element type is known; it is replaced
                    // once the first element shows the node count per element.
                    this._connectivity = new int[_nElements * 3];
                    this._valuesInt = new int[1][_nElements];
                    // Material IDs are stored as the only integer data set under this single
                    // label.
                    this._labelsInt = new String[] { "MaterialID" };

                    String elementTypeCommon = null;
                    for (int i = 0; i < _nElements; i++)
                    {
                        if (_isCanceled)
                        {
                            _isSuccess = false;
                            break;
                        }
                        line = br.readLine ();
                        linecount++;
                        lineSplit = line.split ("[\\s]+");
                        // 要素IDは未使用(形式チェックのみ)
                        Integer.parseInt (lineSplit[0]);
                        int materialID = Integer.parseInt (lineSplit[1]);
                        String elementType = lineSplit[2];


                        // The first element line fixes the element type for the whole file; later
                        // lines must match it exactly.
                        if (i == 0)
                        {
                            elementTypeCommon = elementType;


                            // 未サポートの要素種別の場合、終了
                            if (!elementTypeCommon.equals (KEY_ELEMENT_TYPE_TET))
                            {
                                _isSuccess = false;
                                _logger.warning ("Unsupported element type : element type=" + elementTypeCommon);
                                break;
                            }

                            // A tetrahedron has four corner nodes, so the array is reallocated to
                            // hold four indices per element.
                            this._nNodesPerElement = 4;
                            this._connectivity = new int[_nElements * _nNodesPerElement];

                        }
                        else
                        {
                            // 要素種別が異なる場合、終了
                            if (!elementType.equals (elementTypeCommon))
                            {
                                _isSuccess = false;
                                // linecount already counts the current line, so the number logged
                                // is the one-based line that has the mismatched type.
                                _logger.warning ("Element type not matched at " + linecount + "th line");
                                break;
                            }
                        }

                        this._valuesInt[0][i] = materialID;

                        // Node IDs start in column 3, after element ID, material ID and type; for
                        // example, "1 2 tet 5 6 7 8" at i=1 stores 4, 5, 6 and 7 at indices 4 to
                        // 7.
                        int offset1 = 3;
                        int offset2 = i * _nNodesPerElement;
                        for (int j = 0; j < _nNodesPerElement; j++)
                        {
                            int nodeID = Integer.parseInt (lineSplit[offset1 + j]);
                            this._connectivity[offset2 + j] = correctNodeID (nodeID);
                        }

                    }

                }


                // 節点データラベル、コンポーネント名、単位系
                if (_isSuccess)
                {
                    // The node data header gives the number of float components per node in its
                    // first column.
                    line = br.readLine ();
                    linecount++;
                    lineSplit = line.split ("[\\s]+");
                    int nNodeData = Integer.parseInt (lineSplit[0]);
                    // 2列目は未使用(形式チェックのみ)
                    Integer.parseInt (lineSplit[1]);


                    // Each component gets one value per node, in node line order.
                    this._valuesFloat = new float[nNodeData][_nNodes];
                    this._labelsFloat = new String[nNodeData];


                    String componentName;
                    String componentUnit;

                    // データラベル行
                    line = br.readLine ();
                    linecount++;

                    // コンポーネント名、単位系
                    for (int i = 0; i < nNodeData; i++)
                    {
                        componentName = "";
                        componentUnit = "";

                        line = br.readLine ();
                        linecount++;
                        // Each component line is "name,unit"; only the name is kept as the label,
                        // and a line with no comma yields the whole line as the name.
                        lineSplit = line.split (",");
                        if (lineSplit.length >= 1)
                        {
                            componentName = lineSplit[0];
                        }
                        if (lineSplit.length >= 2)
                        {
                            componentUnit = lineSplit[1];
                        }
                        this._labelsFloat[i] = componentName;
                    }


                    // 節点データ
                    for (int i = 0; i < _nNodes; i++)
                    {
                        if (_isCanceled)
                        {
                            _isSuccess = false;
                            break;
                        }
                        line = br.readLine ();
                        linecount++;
                        lineSplit = line.split ("[\\s]+");
                        // 節点IDは未使用(形式チェックのみ)
                        Integer.parseInt (lineSplit[0]);

                        // Column 0 holds the node ID, so component j sits in column j+1; with two
                        // components, "3 1.5 2.0" on the i-th line sets [0][i]=1.5 and [1][i]=2.0.
                        int offset = 1;
                        for (int j = 0; j < nNodeData; j++)
                        {

                            float value = Float.parseFloat (lineSplit[offset + j]);
                            this._valuesFloat[j][i] = value;
                        }

                    }

                }



            }
            catch (Exception e)
            {
                // 読み込み途中でエラーが発生した場合
                _isSuccess = false;
                // line holds the text that failed, or null if the file ended early.
                _logger.info ("Error occured in reading file at " + linecount + "th line. line=" + line);

            }
        }


        // 読み込み終了
        // ファイルクローズ
        if (br != null)
        {
            try
            {
                // The close runs whether the read succeeded, failed or was cancelled, as long as
                // the file was opened.
                br.close ();
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }

    }

    // 0起点の節点IDに補正する(UCDは1起点なので)
    private static int correctNodeID (int nodeIDRaw)
    {
        // UCD node IDs start at 1, so ID 1 becomes index 0 into the coordinate triples.
        int nodeIDCorrect = nodeIDRaw - 1;

        return nodeIDCorrect;
    }


    /**
     * キャッシュ保存は行わない
     */
    @Override
    public void saveCacheFile ()
    {
        
        
    }
    
    
    public float[] getCoords ()
    {
        // Returns the internal array itself, so changes made by the caller affect this reader's
        // data.
        return this._coords;
    }


    public int[] getConnectivity ()
    {
        return this._connectivity;
    }


    public int getNumNodes ()
    {
        return this._nNodes;
    }


    public int getNumElements ()
    {
        return this._nElements;
    }


    public int getNumNodesPerElement ()
    {
        return this._nNodesPerElement;
    }

    
    public String[] getLabelsInt ()
    {
        return this._labelsInt;
    }


    public String[] getLabelsFloat ()
    {
        return this._labelsFloat;
    }


    public int[][] getValuesInt ()
    {
        // One row, labelled "MaterialID", with one material per element.
        return this._valuesInt;
    }


    public float[][] getValuesFloat ()
    {
        return this._valuesFloat;
    }



    public boolean isSuccess ()
    {
        return _isSuccess;
    }


    @Override
    public void cancel ()
    {
        // Only sets the flag; read() notices it at the next node or element line and then ends
        // with _isSuccess false.
        _isCanceled = true;
        
    }


    @Override
    public float getProgress ()
    {       
        // Returns the current value of _progress, which read() sets to 0 when it starts.
        return _progress;
    }

}
