/*
 * Reads a text file describing bar elements into parallel arrays indexed by bar. The first line
 * holds the bar count N, and then five lines follow for each bar: the ID and set name, the start
 * point, the end point, and two direction vectors. read() opens the file through IOUtil, sizes
 * every array from N, and fills them in file order, updating a character-based progress value as
 * it goes. Any failure to open or parse sets the success flag to false instead of throwing. The
 * getters expose the filled arrays, which stay null until a read allocates them.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedReader;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class BarGeometryDataFileReader implements AcceptableFileReader {
  private Logger _logger = Logger.getLogger(this.getClass().getName());

  /**
   * ファイルエンティティ.
   */
  private FileEntity _fileEntity;
  /**
   * ファイルの読み込みに成功したかどうか.
   */
  private boolean _isSuccess;
  /**
   * ファイルの読み込み進捗率.
   */
  private float _progress;
  /**
   * ファイルの読み込みの途中キャンセルがされたかどうか.
   */
  private boolean _isCanceled;
  /**
   * 棒要素の数.
   */
  private int _nBars;
  /**
   * 各棒要素の要素番号.
   */
  private int[] _barID;
  /**
   * 各棒要素の材料セット名.
   */
  private String[] _elementSet;
  /**
   * 始点座標.
   */
  private float[][] _p0;
  /**
   * 終点座標.
   */
  private float[][] _p1;
  /**
   * x方向コサイン.
   */
  private float[][] _v1;
  /**
   * y方向コサイン.
   */
  private float[][] _v2;

  /**
   * コンストラクタ.
   * @param fileEntity ファイルエンティティ
   */
  public BarGeometryDataFileReader(FileEntity fileEntity) {
    // The log level comes from the shared Common setting, so every reader logs at the same
    // verbosity.
    _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

    _fileEntity = fileEntity;
    _isCanceled = false;
    _progress = 0.0f;
  }

  /**
   * 棒要素の形状情報ファイルの読込処理.
   */
  public void read() {
    // The flag is reset at the start so that each call to read reports its own outcome; only an
    // open failure or a parse exception turns it false.
    _isSuccess = true;
    _logger.info("### Start reading file : " + _fileEntity.getPath());

    // 解析開始
    // ---該当ファイルに対するBufferedReader生成---
    BufferedReader br = null;
    // 進捗率初期化
    _progress = 0.0f;
    // ファイルサイズ取得
    long fileSize = _fileEntity.getSize();
    // ファイルサイズに対する読込済文字数確認用
    long charcount = 0;
    // 読込行数確認用
    int linecount = 0;
    // NIOMapperMode
    boolean isNIOMode = false;

    // ---読込前準備---
    // BufferedReaderオブジェクトを取得
    try {
      // If opening throws, br stays null and the parsing block below is skipped through the
      // cleared success flag.
      br = IOUtil.getBufferedReader(_fileEntity,isNIOMode);
    } catch(Exception e) {
      // 棒要素の形状情報ファイルの解析失敗
      _isSuccess = false;
      _logger.info("Failed to open file : " + _fileEntity.getPath());
    }

    // ---ファイル読込---
    // BufferedReaderを用いて解析
    try {
      if(_isSuccess){
        // 1行目読込
        String line = br.readLine();
        linecount++;
        // Progress is the number of characters consumed divided by the file size. Line terminators
        // are not counted, so for a 1000-byte file whose first line is "3" the progress becomes
        // 0.001.
        charcount += line.length();
        _progress = charcount/(float)fileSize;
        // 1行目->棒要素の数を読込
        _nBars = Integer.parseInt(line.trim());
        // 配列生成
        _barID = new int[_nBars];
        // Every array is sized by the count on the first line, so the loop below expects exactly N
        // five-line groups after it.
        _elementSet = new String[_nBars];
        _p0 = new float[_nBars][3];
        _p1 = new float[_nBars][3];
        _v1 = new float[_nBars][3];
        _v2 = new float[_nBars][3];
        // 棒要素ごとのデータ読込
        for(int iBar=0; iBar<_nBars; iBar++){
          // 1行読込
          line = br.readLine();
          linecount++;
          charcount += line.length();
          _progress = charcount/(float)fileSize;
          // 要素番号0and材料セット名1読込
          String[] lineSplit = line.trim().split("[\\s]+");
          // Tokens are split on runs of whitespace: "12 FRAME" gives ID 12 and set name "FRAME",
          // and any extra tokens are ignored.
          _barID[iBar] = Integer.parseInt(lineSplit[0].trim());
          _elementSet[iBar] = lineSplit[1].trim();
          // 1行読込
          line = br.readLine();
          linecount++;
          charcount += line.length();
          _progress = charcount/(float)fileSize;
          // x0読込
          lineSplit = line.trim().split("[\\s]+");
          // Each point or vector line must hold at least three numbers (x, y, z); only the first
          // three are used.
          _p0[iBar][0] = Float.parseFloat(lineSplit[0].trim());
          _p0[iBar][1] = Float.parseFloat(lineSplit[1].trim());
          _p0[iBar][2] = Float.parseFloat(lineSplit[2].trim());
          // 1行読込
          line = br.readLine();
          linecount++;
          charcount += line.length();
          _progress = charcount/(float)fileSize;
          // x1読込
          lineSplit = line.trim().split("[\\s]+");
          _p1[iBar][0] = Float.parseFloat(lineSplit[0].trim());
          _p1[iBar][1] = Float.parseFloat(lineSplit[1].trim());
          _p1[iBar][2] = Float.parseFloat(lineSplit[2].trim());
          // 1行読込
          line = br.readLine();
          linecount++;
          charcount += line.length();
          _progress = charcount/(float)fileSize;
          // v1読込
          lineSplit = line.trim().split("[\\s]+");
          _v1[iBar][0] = Float.parseFloat(lineSplit[0].trim());
          _v1[iBar][1] = Float.parseFloat(lineSplit[1].trim());
          _v1[iBar][2] = Float.parseFloat(lineSplit[2].trim());
          // 1行読込
          line = br.readLine();
          linecount++;
          charcount += line.length();
          _progress = charcount/(float)fileSize;
          // v2読込
          lineSplit = line.trim().split("[\\s]+");
          _v2[iBar][0] = Float.parseFloat(lineSplit[0].trim());
          _v2[iBar][1] = Float.parseFloat(lineSplit[1].trim());
          _v2[iBar][2] = Float.parseFloat(lineSplit[2].trim());
        }
      }
    } catch(Exception e) {
      // 棒要素の形状情報ファイルの解析失敗
      _isSuccess = false;
      // linecount includes the line that failed, so the logged number is that line's 1-based
      // position.
      _logger.info("Error occured in reading file at " + linecount + "th line.");
      e.printStackTrace();
    }

    // ---ファイルを閉じる---
    if(br != null) {
      try {
        // The reader is closed whether or not parsing succeeded.
        br.close();
      } catch(Exception e){
        e.printStackTrace();
      }
    }

    // 棒要素の形状情報ファイルの解析終了
    _logger.info("### Finish reading file : " + _fileEntity.getPath());
  }

  /**
   * キャッシュファイルの保存処理.
   */
  public void saveCacheFile() {

  }

  /**
   * 棒要素の数を出力.
   * @return 棒要素の数
   */
  public int getNumBars() {
    // This and the other getters return the arrays this reader holds, so a caller's changes show
    // up here; they stay at their defaults until read() has run.
    return _nBars;
  }

  /**
   * 各棒要素の要素番号を出力.
   * @return 各棒要素の要素番号
   */
  public int[] getBarID() {
    return _barID;
  }

  /**
   * 材料セット名を出力.
   * @return 材料セット名
   */
  public String[] getElementSet() {
    return _elementSet;
  }

  /**
   * 始点座標を出力.
   * @return 始点座標
   */
  public float[][] getP0() {
    return _p0;
  }

  /**
   * 終点座標を出力.
   * @return 終点座標
   */
  public float[][] getP1() {
    return _p1;
  }

  /**
   * x方向コサインを出力.
   * @return x方向コサイン
   */
  public float[][] getV1() {
    return _v1;
  }
  /**
   * y方向コサインを出力.
   * @return y方向コサイン
   */
  public float[][] getV2() {
    return _v2;
  }
  /**
   * ファイルの読み込みに成功したかどうかを出力.
   * @return ファイルの読み込みに成功したかどうか
   */
  public boolean isSuccess() {
    return _isSuccess;
  }

  /**
   * ファイルの読み込みを強制的に中断.
   */
  public void cancel() {
    _isCanceled = true;
  }

  /**
   * ファイル読み込みを行う幅の進捗率を出力.
   * @return 進捗率
   */
  public float getProgress() {
    // The value is updated line by line during read(), so another thread can poll it while a read
    // is in progress.
    return _progress;
  }
}
