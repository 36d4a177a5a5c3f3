/*
 * Writes a hexahedral mesh built from a 3D bucket grid to a text file. The byte bucket array
 * supplies each bucket's label, the grid size and the coordinates, and the int bucket array
 * supplies the node number written for each hexahedron corner. Labels registered through
 * addIgnoreBucketLabel before save are excluded through isAcceptable. save first counts nodes and
 * elements, then writes the element count with one line of eight corner node numbers per
 * hexahedron, then the node count with one coordinate line per accepted bucket. It reports
 * progress into the given ProgressEntity and stops when that entity is cancelled.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.generator.particleGeneratorVer2.util.ProgressEntity;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.ByteBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.IntBucketArray3D;

/**
 * All state is set in the constructor or by addIgnoreBucketLabel and is only read by save, so
 * labels must be registered before save is called.
 */
public class HexMeshFileWriter
{
    //------------------------------------------------------------
    // const members
    //------------------------------------------------------------
    // ignoreBucketLabelsの初期配列サイズ
    private static final int ARRAY_INCREMENT_SIZE = 10;

    // 処理中の進捗を表示する割合
    private static final float RATIO_TO_LOGGING = 0.1f;   //  10%ごと

    //------------------------------------------------------------
    // private members
    //------------------------------------------------------------
    // Logger
    protected Logger _logger = Logger.getLogger(PARFileWriter.class.getName());

    /**
     * FileWriter opens this path in save, which replaces any existing file content.
     */
    private String _saveFilePath;

    /**
     * Gives the grid size, each bucket's label and the bucket coordinates; the labels decide which
     * buckets become nodes and elements.
     */
    private ByteBucketArray3D _byteBucketArray;
    /**
     * Read with the same (i, j, k) as the byte array, so it must cover at least the same grid; its
     * values are written to the file unchanged as node numbers.
     */
    private IntBucketArray3D  _intBucketArray;

    /**
     * Compared case-insensitively with "vertexOfBuckets" and "centerOfBuckets"; null or any other
     * value leaves every written coordinate at 0.0.
     */
    private String _particlePositionType;

    // 保存の際に無視するbucketのラベルを記録
    private byte[] _ignoreBucketLabels;
    /**
     * Number of valid entries at the front of _ignoreBucketLabels; array slots at or beyond this
     * count are unused.
     */
    private int _nIgnoreBucketLabels;



    //------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------
    // コンストラクタ
    public HexMeshFileWriter(ByteBucketArray3D byteBucketArray, IntBucketArray3D intBucketArray, String saveFilePath, String particlePositionType)
    {
        // Loggerの設定
        this._logger.setLevel(Common.GLOBAL_LOG_LEVEL);

        this._byteBucketArray = byteBucketArray;
        this._intBucketArray  = intBucketArray;
        this._saveFilePath    = saveFilePath;

        this._particlePositionType = particlePositionType;

        // ignoreBuckerLabelの初期化
        this._nIgnoreBucketLabels = 0;
        // Starts with room for 10 labels and grows by 10 at a time in addIgnoreBucketLabel.
        this._ignoreBucketLabels = new byte[ARRAY_INCREMENT_SIZE];
    }



    //------------------------------------------------------------
    // Public method
    //------------------------------------------------------------
    public void addIgnoreBucketLabel(byte label)
    {
        // すでに追加されているかを確認
        boolean isNew = true;
        // Linear scan over the registered labels only, so a label that is already present is never
        // stored twice.
        for (int i = 0; i < this._nIgnoreBucketLabels; i++) {
            if (this._ignoreBucketLabels[i] == label) {
                isNew = false;
            }
        }

        // 未登録labelのみ登録
        if (isNew) {
            // 配列サイズが一杯なら，拡大して付け替え
            if (this._nIgnoreBucketLabels == this._ignoreBucketLabels.length) {
                // バックアップ配列を作成し，登録されている値を書き戻し
                byte[] tmpLabels = new byte[this._ignoreBucketLabels.length + ARRAY_INCREMENT_SIZE];

                // Growth example: with 10 labels in a 10-slot array, the 11th label copies the 10
                // existing values into a 20-slot array before it is stored.
                for (int i = 0; i < this._nIgnoreBucketLabels; i++) {
                    tmpLabels[i] = this._ignoreBucketLabels[i];
                }

                // 配列を付け替え
                this._ignoreBucketLabels = tmpLabels;
            }

            // 登録確認チェックは事前に済ませているので，そのまま追加
            this._ignoreBucketLabels[this._nIgnoreBucketLabels] = label;
            // The count is advanced only after the store, so it always equals the number of filled
            // slots.
            this._nIgnoreBucketLabels++;
        }
    }


    //----------------------------------------
    // 指定したラベルが無視対象でなければ、trueを返す
    // true : accept
    // false : ignore
    //----------------------------------------
    private boolean isAcceptable(int state)
    {
        // The byte labels are widened to int for the comparison, so signed values such as -1 match
        // exactly; with no labels registered, every state is accepted.
        boolean isAcceptable = true;
        for (int i = 0; i < this._nIgnoreBucketLabels; i++) {
            if (state == this._ignoreBucketLabels[i]) {
                isAcceptable = false;
                break;
            }
        }
        return isAcceptable;
    }


    /**
     * Makes two passes over the grid: one to count, then one to write. The counts must be known
     * first because each section of the file starts with its count.
     */
    public void save(ProgressEntity progressEntity)
    {
        long time = System.nanoTime();

        //-------------------------
        // variable
        //-------------------------
        // ファイル出力の準備
        BufferedWriter bw = null;
        StringBuffer   sb = new StringBuffer();
        String EOL   = System.getProperty("line.separator");
        String SPACE = " ";

        //-------------------------
        // start to write
        //-------------------------
        int nBucketsX = this._byteBucketArray.getNumBucketsX();
        int nBucketsY = this._byteBucketArray.getNumBucketsY();
        int nBucketsZ = this._byteBucketArray.getNumBucketsZ();

        // for progress
        float progressStart = progressEntity.getProgressStart();
        float progressEnd   = progressEntity.getProgressEnd();
        float progressLength = progressEnd - progressStart;

        // Every accepted bucket is a node; an accepted bucket is also an element origin when it is
        // below the maximum index on all three axes and its seven neighbours in +i, +j and +k are
        // accepted. Example: a 3×3×3 grid with nothing ignored gives 27 nodes and 8 elements.
        int nNodes = 0;
        int nElements = 0;

        // 節点数と要素数をカウント
        for (int k = 0; k < nBucketsZ; k++) {
            for (int j = 0; j < nBucketsY; j++) {
                for (int i = 0; i < nBucketsX; i++) {
                    byte bucketState = this._byteBucketArray.getBucketState(i, j, k);

                    if (isAcceptable(bucketState)) {
                        // 全点をカウント
                        nNodes++;

                        // 最大点以外をカウント
                        if (i < nBucketsX - 1 && j < nBucketsY - 1 && k < nBucketsZ - 1) {
                            // 頂点が1つでもbackgroundにある場合は無視
                            byte bucketState1 = this._byteBucketArray.getBucketState(i + 1, j + 0, k + 0);
                            byte bucketState2 = this._byteBucketArray.getBucketState(i + 1, j + 1, k + 0);
                            byte bucketState3 = this._byteBucketArray.getBucketState(i + 0, j + 1, k + 0);
                            byte bucketState4 = this._byteBucketArray.getBucketState(i + 0, j + 0, k + 1);
                            byte bucketState5 = this._byteBucketArray.getBucketState(i + 1, j + 0, k + 1);
                            byte bucketState6 = this._byteBucketArray.getBucketState(i + 1, j + 1, k + 1);
                            byte bucketState7 = this._byteBucketArray.getBucketState(i + 0, j + 1, k + 1);

                            // This test matches the one in the writing pass, so nElements equals
                            // the number of element lines that are written.
                            if (    isAcceptable(bucketState1)
                                 && isAcceptable(bucketState2)
                                 && isAcceptable(bucketState3)
                                 && isAcceptable(bucketState4)
                                 && isAcceptable(bucketState5)
                                 && isAcceptable(bucketState6)
                                 && isAcceptable(bucketState7)) {
                                nElements++;
                            }
                        }
                    }
                }
            }
        }
        this._logger.info("### Number of nodes to save : " + nNodes);
        this._logger.info("### Number of elements to save : " + nElements);

        //------------------------------
        // ファイルを開く
        //------------------------------
        try {
            // If opening fails, only a log message is written and execution continues into the
            // writing block with bw still null.
            bw = new BufferedWriter( new FileWriter(this._saveFilePath) );
        } catch (Exception e) {
            this._logger.info("Failed to open file : " + this._saveFilePath);
        }

        //------------------------------
        // bucketを走査して出力
        //------------------------------
        try {
            // erase string buffer
            sb.setLength(0);

            // The element count heads the file, before the element lines.
            sb.append(nElements).append(EOL);

            //------------------------------------------------------------
            // output elements
            //------------------------------------------------------------
            //---------------------
            // 進捗の表示用の変数
            //---------------------
            // 出力する節点数と要素数の合計
            int nEntities = nNodes + nElements;

            // ログ出力の際のスライス数（粒子数全体の何分割目か）
            long progressIncrement = (long) (nEntities * RATIO_TO_LOGGING);

            // 進捗の閾値
            long progressThreshold = progressIncrement;

            //---------------------
            // 粒子の座標のタイプ
            //---------------------
            boolean flgCenterOfBuckets = false;
            // At most one flag is set; if neither is set, the node pass writes zero coordinates.
            boolean flgVertexOfBuckets = false;
            if (this._particlePositionType != null) {
                if (this._particlePositionType.equalsIgnoreCase("vertexOfBuckets")) {
                    flgVertexOfBuckets = true;
                } else if (this._particlePositionType.equalsIgnoreCase("centerOfBuckets")) {
                    flgCenterOfBuckets = true;
                }
            }

            //---------------------
            // 出力
            //---------------------
            // count the number of progress
            long count = 0;

            // 頂点が1つでもbackgroundにある格子は無視
            loop: for (int k = 0; k < nBucketsZ - 1; k++) {
                // Each loop stops one short of the grid size because an element uses the corners
                // at i+1, j+1 and k+1.
                for (int j = 0; j < nBucketsY - 1; j++) {
                    for (int i = 0; i < nBucketsX - 1; i++) {

                        // 処理がキャンセルされたかを確認
                        if (progressEntity.isCanceled()) {
                            // Leaves only this element loop; the node pass then stops at its first
                            // cancel check, and the buffered text is still written, so a cancelled
                            // save leaves a partial file.
                            break loop;
                        }

                        // bucketのラベルを取得
                        byte bucketState = this._byteBucketArray.getBucketState(i, j, k);

                        // bucketのラベルが無視対象かどうかを確認
                        if (isAcceptable(bucketState)) {
                            // 頂点が1つでもbackgroundにある格子は無視
                            byte bucketState1 = this._byteBucketArray.getBucketState(i + 1, j + 0, k + 0);
                            // The seven neighbour labels are read in the same corner order that is
                            // later used for the node numbers.
                            byte bucketState2 = this._byteBucketArray.getBucketState(i + 1, j + 1, k + 0);
                            byte bucketState3 = this._byteBucketArray.getBucketState(i + 0, j + 1, k + 0);
                            byte bucketState4 = this._byteBucketArray.getBucketState(i + 0, j + 0, k + 1);
                            byte bucketState5 = this._byteBucketArray.getBucketState(i + 1, j + 0, k + 1);
                            byte bucketState6 = this._byteBucketArray.getBucketState(i + 1, j + 1, k + 1);
                            byte bucketState7 = this._byteBucketArray.getBucketState(i + 0, j + 1, k + 1);

                            if (    isAcceptable(bucketState1)
                                 && isAcceptable(bucketState2)
                                 && isAcceptable(bucketState3)
                                 && isAcceptable(bucketState4)
                                 && isAcceptable(bucketState5)
                                 && isAcceptable(bucketState6)
                                 && isAcceptable(bucketState7)
                            ) {
                                //---------------------
                                // 進捗を記録
                                //---------------------
                                float tmpProgress = progressStart + progressLength * count / nEntities;
                                // count runs across both passes, so progress maps linearly from
                                // progressStart to progressEnd over all nodes and elements.
                                // Example: start 0.5, end 1.0, count 250 of 1000 gives 0.625.
                                progressEntity.setProgress(tmpProgress);

                                //---------------------
                                // ファイルに出力
                                //---------------------
                                // 粒子数をインクリメントして，ログ表示の閾値に達したらログを出力
                                if (count > progressThreshold) {
                                    // The increment is 10% of nEntities. With 1000 entities, lines
                                    // are logged when count exceeds 100, 200 and so on, and each
                                    // line shows the seconds elapsed since the previous log.
                                    long tmpTime   = System.nanoTime();
                                    double tmpElapse = (tmpTime - time) * 1e-9;
                                    this._logger.info("progress : " + count  + " / " + nEntities  + " : " + (100 * count  / nEntities) + "% : elapse " + tmpElapse + "sec");
                                    time = tmpTime;

                                    // 次の閾値を設定
                                    progressThreshold += progressIncrement;
                                }
                                count++;

                                //---------------------
                                // 出力
                                //---------------------
                                // 格子頂点の節点番号を取得
                                int node0 = this._intBucketArray.getBucketState(i + 0, j + 0, k + 0);
                                // Corners 0–3 go around the k face in the order (i,j), (i+1,j),
                                // (i+1,j+1), (i,j+1); corners 4–7 repeat that order on the k+1
                                // face.
                                int node1 = this._intBucketArray.getBucketState(i + 1, j + 0, k + 0);
                                int node2 = this._intBucketArray.getBucketState(i + 1, j + 1, k + 0);
                                int node3 = this._intBucketArray.getBucketState(i + 0, j + 1, k + 0);

                                int node4 = this._intBucketArray.getBucketState(i + 0, j + 0, k + 1);
                                int node5 = this._intBucketArray.getBucketState(i + 1, j + 0, k + 1);
                                int node6 = this._intBucketArray.getBucketState(i + 1, j + 1, k + 1);
                                int node7 = this._intBucketArray.getBucketState(i + 0, j + 1, k + 1);

                                // 節点番号をバッファにセット
                                sb.append(node0).append(SPACE).append(node1).append(SPACE).append(node2).append(SPACE).append(node3).append(SPACE);
                                sb.append(node4).append(SPACE).append(node5).append(SPACE).append(node6).append(SPACE).append(node7).append(EOL);

                                // バッファの容量が規定サイズ（100KB）を超えると，内容をファイルに書き出し，バッファをクリア
                                if (sb.length() > 100 * 1000) {
                                    // Flushes the buffer once it holds more than 100,000
                                    // characters, which keeps memory bounded on large grids.
                                    bw.write(sb.toString());
                                    sb.setLength(0);
                                }
                            }
                        }

                    }
                }
            }

            //------------------------------------------------------------
            // output nodes
            //------------------------------------------------------------
            sb.append(nNodes).append(EOL);
            // Covers the whole grid, including the maximum faces, in the same k-outer, i-inner
            // order, writing one coordinate line per accepted bucket.
            loop: for (int k = 0; k < nBucketsZ; k++) {
                for (int j = 0; j < nBucketsY; j++) {
                    for (int i = 0; i < nBucketsX; i++) {

                        // 処理がキャンセルされたかを確認
                        if (progressEntity.isCanceled()) {
                            break loop;
                        }

                        // bucketのラベルを取得
                        byte bucketState = this._byteBucketArray.getBucketState(i, j, k);

                        // bucketのラベルが無視対象かどうかを確認
                        if (isAcceptable(bucketState)) {
                            //---------------------
                            // 進捗を記録
                            //---------------------
                            float tmpProgress = progressStart + progressLength * count / nEntities;
                            progressEntity.setProgress(tmpProgress);

                            //---------------------
                            // ファイルに出力
                            //---------------------
                            // 粒子数をインクリメントして，ログ表示の閾値に達したらログを出力
                            if (count > progressThreshold) {
                                long tmpTime   = System.nanoTime();
                                double tmpElapse = (tmpTime - time) * 1e-9;
                                this._logger.info("progress : " + count  + " / " + nEntities  + " : " + (100 * count  / nEntities) + "% : elapse " + tmpElapse + "sec");
                                time = tmpTime;

                                // 次の閾値を設定
                                progressThreshold += progressIncrement;
                            }
                            count++;

                            // These stay 0.0 when the position type matched neither mode.
                            float tmpX = 0.0f;
                            float tmpY = 0.0f;
                            float tmpZ = 0.0f;

                            // 頂点の座標を出力する場合
                            if (flgVertexOfBuckets) {
                                // 格子頂点の座標情報を取得
                                tmpX = this._byteBucketArray.getCoordinateXOfLowerCornerOfBucket(i);
                                // Lower-corner coordinates along each axis, chosen by
                                // "vertexOfBuckets".
                                tmpY = this._byteBucketArray.getCoordinateYOfLowerCornerOfBucket(j);
                                tmpZ = this._byteBucketArray.getCoordinateZOfLowerCornerOfBucket(k);

                            // 中心点の座標を出力する場合
                            } else if (flgCenterOfBuckets) {
                                // 格子の座標情報を取得
                                tmpX = this._byteBucketArray.getCoordinateXOfCenterOfBucket(i);
                                // Bucket-center coordinates along each axis, chosen by
                                // "centerOfBuckets".
                                tmpY = this._byteBucketArray.getCoordinateYOfCenterOfBucket(j);
                                tmpZ = this._byteBucketArray.getCoordinateZOfCenterOfBucket(k);
                            }

                            //---------------------
                            // 出力
                            //---------------------
                            // 座標情報をセット
                            sb.append(tmpX).append(SPACE).append(tmpY).append(SPACE).append(tmpZ).append(EOL);

                            // バッファの容量が規定サイズ（100KB）を超えると，内容をファイルに書き出し，バッファをクリア
                            if (sb.length() > 100 * 1000) {
                                bw.write(sb.toString());
                                sb.setLength(0);
                            }
                        }
                    }
                }
            }

            // 残りを出力
            if (sb.length() > 0) {
                // Writes whatever remains below the 100,000-character flush size.
                bw.write(sb.toString());
                sb.setLength(0);
            }
        } catch (Exception e) {
            // Write errors are only printed and are not rethrown, so the caller gets no signal
            // that the file is incomplete.
            e.printStackTrace();
        }

        //------------------------------
        // ファイルを閉じる
        //------------------------------
        if (bw != null) {
            try {
                // Closing also flushes the BufferedWriter; without this call, text still held in
                // the writer would not reach the file.
                bw.close();
            } catch (Exception e) {
                this._logger.info("Failed to close file : " + this._saveFilePath);
            }
        }
    }

}
