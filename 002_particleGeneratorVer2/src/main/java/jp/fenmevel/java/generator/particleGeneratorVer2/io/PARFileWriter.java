package jp.fenmevel.java.generator.particleGeneratorVer2.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.generator.particleGeneratorVer2.util.ProgressEntity;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.ByteBucketArray3D;

/**
 * Writes one particle per accepted bucket: the count first, then the x y z of each bucket's lower
 * corner or center. Buckets whose label is in the ignore list are skipped.
 */
public class PARFileWriter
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

    private String _saveFilePath;

    private ByteBucketArray3D _bucketArray;

    /**
     * Matched ignoring case against "vertexOfBuckets" and "centerOfBuckets". Any other value,
     * including null, writes 0.0 0.0 0.0 for every particle.
     */
    private String _particlePositionType;

    // 保存の際に無視するbucketのラベルを記録
    private byte[] _ignoreBucketLabels;
    /**
     * Only the first _nIgnoreBucketLabels entries of _ignoreBucketLabels are in use.
     */
    private int _nIgnoreBucketLabels;



    //------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------
    // コンストラクタ
    public PARFileWriter(ByteBucketArray3D bucketArray, String saveFilePath, String particlePositionType)
    {
        // Loggerの設定
        this._logger.setLevel(Common.GLOBAL_LOG_LEVEL);

        this._bucketArray = bucketArray;
        this._saveFilePath = saveFilePath;

        this._particlePositionType = particlePositionType;

        // ignoreBuckerLabelの初期化
        this._nIgnoreBucketLabels = 0;
        this._ignoreBucketLabels = new byte[ARRAY_INCREMENT_SIZE];
    }



    //------------------------------------------------------------
    // Public method
    //------------------------------------------------------------
    public void addIgnoreBucketLabel(byte label)
    {
        // すでに追加されているかを確認
        boolean isNew = true;
        // The scan does not stop at a match; a repeated label is still stored only once.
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

                // Capacity grows by ARRAY_INCREMENT_SIZE, e.g. 10 to 20 on the 11th distinct
                // label.
                for (int i = 0; i < this._nIgnoreBucketLabels; i++) {
                    tmpLabels[i] = this._ignoreBucketLabels[i];
                }

                // 配列を付け替え
                this._ignoreBucketLabels = tmpLabels;
            }

            // 登録確認チェックは事前に済ませているので，そのまま追加
            this._ignoreBucketLabels[this._nIgnoreBucketLabels] = label;
            this._nIgnoreBucketLabels++;
        }

    }



    /**
     * Two passes: the first counts particles for the header, the second writes them. Both passes
     * cover the whole grid, including the last layer of each axis.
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
        int nBucketsX = this._bucketArray.getNumBucketsX();
        int nBucketsY = this._bucketArray.getNumBucketsY();
        int nBucketsZ = this._bucketArray.getNumBucketsZ();

        // for progress
        float progressStart = progressEntity.getProgressStart();
        float progressEnd   = progressEntity.getProgressEnd();
        float progressLength = progressEnd - progressStart;

        long nParticles = 0;

        // 粒子の数をカウント
        for (int k = 0; k < nBucketsZ; k++) {
            for (int j = 0; j < nBucketsY; j++) {
                for (int i = 0; i < nBucketsX; i++) {
                    // bucketのラベルを取得
                    byte tmpBuckeState = this._bucketArray.getBucketState(i, j, k);

                    // bucketのラベルが無視対象かどうかを確認
                    boolean isAcceptable = true;
                    // This ignore check must stay identical to the one in the write loop, or the
                    // header will disagree with the number of lines.
                    for (int ii = 0; ii < this._nIgnoreBucketLabels; ii++) {
                        if (tmpBuckeState == this._ignoreBucketLabels[ii]) {
                            isAcceptable = false;
                            break;
                        }
                    }

                    if (isAcceptable) {
                        nParticles++;
                    }
                }
            }
        }

        this._logger.info("### Number of particles to save : " + nParticles);

        //------------------------------
        // ファイルを開く
        //------------------------------
        try {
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

            // The count line comes first, before any coordinate.
            sb.append(nParticles).append(EOL);

            //---------------------
            // 進捗の表示用の変数
            //---------------------
            // ログ出力の際のスライス数（粒子数全体の何分割目か）
            long progressIncrement = (long) (nParticles * RATIO_TO_LOGGING);

            // 進捗の閾値
            long progressThreshold = progressIncrement;

            //---------------------
            // 粒子の座標のタイプ
            //---------------------
            boolean flgCenterOfBuckets = false;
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
            // Lines follow i fastest, then j, then k.
            loop: for (int k = 0; k < nBucketsZ; k++) {
                for (int j = 0; j < nBucketsY; j++) {
                    for (int i = 0; i < nBucketsX; i++) {

                        // 処理がキャンセルされたかを確認
                        if (progressEntity.isCanceled()) {
                            // Leaves all loops. The buffered lines are still written, so the file
                            // holds fewer lines than its header states.
                            break loop;
                        }

                        // bucketのラベルを取得
                        byte tmpBuckeState = this._bucketArray.getBucketState(i, j, k);

                        // bucketのラベルが無視対象かどうかを確認
                        boolean isAcceptable = true;
                        for (int ii = 0; ii < this._nIgnoreBucketLabels; ii++) {
                            if (tmpBuckeState == this._ignoreBucketLabels[ii]) {
                                isAcceptable = false;
                                break;
                            }
                        }

                        if (isAcceptable) {
                            //---------------------
                            // 進捗を記録
                            //---------------------
                            float tmpProgress = progressStart + progressLength * count / nParticles;
                            // For example, start 0.2, end 0.6 and 250 of 1000 particles give 0.3.
                            // It is set before count++, so it reflects particles already written.
                            progressEntity.setProgress(tmpProgress);

                            //---------------------
                            // ファイルに出力
                            //---------------------
                            // 粒子数をインクリメントして，ログ表示の閾値に達したらログを出力
                            if (count > progressThreshold) {
                                // Logs once count passes the threshold, e.g. at 101, 201 and so on
                                // for 1000 particles. Below 10 particles the increment is 0 and
                                // every particle after the first is logged.
                                long tmpTime   = System.nanoTime();
                                double tmpElapse = (tmpTime - time) * 1e-9;
                                this._logger.info("progress : " + count  + " / " + nParticles  + " : " + (100 * count  / nParticles) + "% : elapse " + tmpElapse + "sec");
                                time = tmpTime;

                                // 次の閾値を設定
                                progressThreshold += progressIncrement;
                            }
                            count++;

                            // Zero defaults remain when the position type matched neither mode.
                            float tmpX = 0.0f;
                            float tmpY = 0.0f;
                            float tmpZ = 0.0f;

                            // 頂点の座標を出力する場合
                            if (flgVertexOfBuckets) {
                                // 格子頂点の座標情報を取得
                                tmpX = this._bucketArray.getCoordinateXOfLowerCornerOfBucket(i);
                                tmpY = this._bucketArray.getCoordinateYOfLowerCornerOfBucket(j);
                                tmpZ = this._bucketArray.getCoordinateZOfLowerCornerOfBucket(k);

                            // 中心点の座標を出力する場合
                            } else if (flgCenterOfBuckets) {
                                // 格子の座標情報を取得
                                tmpX = this._bucketArray.getCoordinateXOfCenterOfBucket(i);
                                tmpY = this._bucketArray.getCoordinateYOfCenterOfBucket(j);
                                tmpZ = this._bucketArray.getCoordinateZOfCenterOfBucket(k);
                            }

                            //---------------------
                            // 出力
                            //---------------------
                            // 座標情報をセット
                            sb.append(tmpX).append(SPACE).append(tmpY).append(SPACE).append(tmpZ).append(EOL);

                            // バッファの容量が規定サイズ（100KB）を超えると，内容をファイルに書き出し，バッファをクリア
                            if (sb.length() > 100 * 1000) {
                                // The buffer is flushed past 100,000 characters to keep memory
                                // bounded.
                                bw.write(sb.toString());
                                sb.setLength(0);
                            }
                        }
                    }
                }
            }

            // 残りを出力
            if (sb.length() > 0) {
                bw.write(sb.toString());
                sb.setLength(0);
            }
        } catch (Exception e) {
            // Errors are printed and not rethrown, so the caller cannot tell a failed save from a
            // complete one.
            e.printStackTrace();
        }

        //------------------------------
        // ファイルを閉じる
        //------------------------------
        if (bw != null) {
            // bw is still null when opening failed.
            try {
                bw.close();
            } catch (Exception e) {
                this._logger.info("Failed to close file : " + this._saveFilePath);
            }
        }
    }

}
