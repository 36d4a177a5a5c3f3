/*
 * Writes a triangle surface to a text file. The file holds the node count followed by one "x y z"
 * line per node, taken from a flat float array of triples, and then the triangle count followed by
 * one line of three node indices per triangle. The second and third indices are swapped so that
 * each triangle's orientation is reversed. Text is gathered in a buffer and written out whenever
 * it exceeds 100,000 characters, and once more at the end.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;

public class PCHFileWriter
{
    //------------------------------------------------------------
    // private members
    //------------------------------------------------------------
    // Logger
    protected Logger _logger = Logger.getLogger(PCHFileWriter.class.getName());

    private String _saveFilePath;

    /**
     * Flat coordinates laid out as x, y, z per node; the node count is length / 3, so the length
     * should be a multiple of three.
     */
    private float[] _nodes;
    /**
     * Flat triples of node indices, one triple per triangle, written without any offset.
     */
    private int[]   _connectivity;

    //------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------
    // コンストラクタ
    public PCHFileWriter(float[] nodes, int[] connectivity, String saveFilePath)
    {
        // Loggerの設定
        this._logger.setLevel(Common.GLOBAL_LOG_LEVEL);

        this._saveFilePath   = saveFilePath;
        this._nodes          = nodes;
        this._connectivity   = connectivity;
    }


    public void save()
    {
        //-------------------------
        // variable
        //-------------------------
        // ファイル出力の準備
        BufferedWriter bw = null;
        StringBuffer   sb = new StringBuffer();

        //------------------------------
        // start to write
        //------------------------------
        // ファイルを開く
        try {
            bw = new BufferedWriter( new FileWriter(this._saveFilePath) );
        } catch (Exception e) {
            this._logger.info("Failed to open file : " + this._saveFilePath);
        }

        try {
            //---------------------------------
            // 節点情報を出力
            //---------------------------------
            // 節点数
            sb.append(_nodes.length / 3).append(Common.EOL);

            // 節点座標値
            for (int i = 0; i < _nodes.length; i += 3) {
                float x = this._nodes[i];
                float y = this._nodes[i+1];
                float z = this._nodes[i+2];
                sb.append(x).append(" ").append(y).append(" ").append(z).append(Common.EOL);

                // バッファの容量が規定サイズ（100KB）を超えると，内容をファイルに書き出し，バッファをクリア
                if (sb.length() > 100 * 1000) {
                    bw.write(sb.toString());
                    sb.setLength(0);
                }
            }

            //---------------------------------
            // 接続情報を出力
            //---------------------------------
            // 三角形数
            sb.append(_connectivity.length / 3).append(Common.EOL);

            // 三角形のnode番号
            for (int i = 0; i < _connectivity.length; i += 3) {
                // Written as node0 node2 node1, which reverses the winding; for example, triangle
                // (3, 7, 9) is written as "3 9 7".
                int node0 = this._connectivity[i];
                int node1 = this._connectivity[i+1];
                int node2 = this._connectivity[i+2];

                // 三角形を表裏反転して出力
                sb.append(node0).append(" ").append(node2).append(" ").append(node1).append(Common.EOL);

                // バッファの容量が規定サイズ（100KB）を超えると，内容をファイルに書き出し，バッファをクリア
                if (sb.length() > 100 * 1000) {
                    bw.write(sb.toString());
                    sb.setLength(0);
                }
            }

            // 残りを出力
            if (sb.length() > 0) {
                // Writes the remainder that never reached the 100,000-character flush size.
                bw.write(sb.toString());
                sb.setLength(0);
            }
        } catch (Exception e) {
            // Errors are only printed; the method returns normally and the caller is not told that
            // writing failed.
            e.printStackTrace();
        }

        //------------------------------
        // ファイルを閉じる
        //------------------------------
        if (bw != null) {
            try {
                bw.close();
            } catch (Exception e) {
                this._logger.info("Failed to close file : " + this._saveFilePath);
            }
        }
    }

}
