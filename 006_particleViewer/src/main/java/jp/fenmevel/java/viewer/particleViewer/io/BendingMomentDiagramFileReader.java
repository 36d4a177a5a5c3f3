/*
 * Reads a text file of bar-element results grouped into processes and analysis steps, making two
 * passes over it. readCount scans the whole file, counting process/step headers, the bar blocks in
 * each step and the total number of lines, and then allocates jagged arrays indexed
 * [process][step][bar]. readData reopens the file and walks those same counts to fill in each
 * bar's ID, set name, points, vectors, evaluation-point count and a table of values. The label row
 * of the first bar fixes the column names, and every later bar must repeat the same row. Progress
 * during the second pass comes from the line total found in the first, and main shows one bar's
 * values as a JFreeChart line chart.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class BendingMomentDiagramFileReader implements AcceptableFileReader {
  /**
   * Prefix of a step header line; its third whitespace token is the process ID, and each such line
   * starts one analysis step.
   */
  private static final String LABEL_START_OF_STEPS = "##### Process";
  /**
   * Prefix of the line that starts one bar's block; readCount counts these lines to size the
   * per-step arrays.
   */
  private static final String LABEL_START_OF_BLOCK = "#### BarID";
  private static final int NUM_DATA_LABELS = 10;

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
  private volatile boolean _isCanceled;
  /**
   * ファイルの全行数.
   */
  private int _nLines;
  /**
   * 連続プロセス数.
   */
  private int _nProcesses;
  /**
   * 各プロセスにおける解析ステップ数.
   */
  private int[] _nSteps;
  /**
   * 各解析ステップにおける棒要素数.
   */
  private int[][] _nBars;
  /**
   * 各棒要素の要素番号.
   */
  private int[][][] _barID;
  /**
   * 各棒要素の材料セット名.
   */
  private String[][][] _elementSet;
  /**
   * 各棒要素の始点座標.
   */
  private float[][][][] _p0;
  /**
   * 各棒要素の終点座標.
   */
  private float[][][][] _p1;
  /**
   * 各棒要素のx方向コサイン.
   */
  private float[][][][] _v1;
  /**
   * 各棒要素のy方向コサイン.
   */
  private float[][][][] _v2;
  /**
   * 各棒要素での評価点数.
   */
  private int[][][] _nEvalPoints;
  /**
   * 各棒要素での結果データ.
   */
  private float[][][][][] _data;
  /**
   * データラベル数.
   */
  private int _nLabels;
  /**
   * データラベル文字列.
   */
  private String[] _label;

 /**
  * tmp:デバッグ用.
  * @param args デバッグ用
  */
  public static void main(String[] args) {
    // Debug entry point that reads a file from the working directory and charts a single bar.
    FileEntity fileEntity = new FileEntity(new File("no_MPC.dat"), null);
    BendingMomentDiagramFileReader reader = new BendingMomentDiagramFileReader(fileEntity);
    reader.read();

    String[][][] elementSet = reader.getElementSet();
    int[][][] nEvalPoints = reader.getNumEvalPoint();
    float[][][][][] fileData = reader.getData();

    // データセット追加
    DefaultCategoryDataset data = new DefaultCategoryDataset();
    // Selects process 0, step 0, bar 0, and plots column 4 against column 0; in the label order
    // shown in readData, these are My and x.
    int iProcess = 0;
    int iStep = 0;
    int iBar = 0;
    int iLabelX = 0;
    int iLabelY = 4;
    for(int iEvalPoint=0; iEvalPoint<nEvalPoints[iProcess][iStep][iBar]; iEvalPoint++){
      // The X value is used as the category key and the set name as the series, so each evaluation
      // point becomes one category along the axis.
      data.addValue(new Double(fileData[iProcess][iStep][iBar][iEvalPoint][iLabelY]),
                    elementSet[iProcess][iStep][iBar],
                    new Double(fileData[iProcess][iStep][iBar][iEvalPoint][iLabelX]));
    }
    ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
    // No titles, no legend, tooltips on and no URLs.
    JFreeChart chart = ChartFactory.createLineChart("", "", "",
        data, PlotOrientation.VERTICAL,false,true,false);
    CategoryPlot plot = chart.getCategoryPlot();

    // X軸・Y軸
    CategoryAxis xAxis = plot.getDomainAxis();
    ValueAxis yAxis = plot.getRangeAxis();
    // Zero margins and hidden tick labels let the curve fill the whole drawing area.
    xAxis.setLowerMargin(0);
    xAxis.setUpperMargin(0);
    yAxis.setLowerMargin(0);
    yAxis.setUpperMargin(0);
    xAxis.setTickLabelsVisible(false);
    yAxis.setTickLabelsVisible(false);

    BufferedImage image = new BufferedImage(500, 300,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = (Graphics2D) image.getGraphics();
    Rectangle2D area = new Rectangle(500,300);
    Point2D anchor = new Point(0, 0);

    // Only the plot is drawn, not the whole chart, so the 500x300 image holds no title or legend.
    plot.draw(g2, area, anchor, null, null);

    JLabel label = new JLabel( new ImageIcon( image ) );

    JFrame frame = new JFrame();
    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(label,BorderLayout.CENTER);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setBounds(10,10,500,500);
    frame.setVisible(true);
  }

  /**
   * コンストラクタ.
   * @param fileEntity ファイルエンティティ
   */
  public BendingMomentDiagramFileReader(FileEntity fileEntity) {
    _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

    _fileEntity = fileEntity;
    // The success flag starts true; read() resets it again on every call.
    _isSuccess = true;
    _isCanceled = false;
    _nProcesses = 0;
    _progress = 0.0f;
  }

  /**
   * 棒要素に対する曲げモーメントの分布図ファイルの読込処理.
   */
  public void read() {
    // 解析開始
    _logger.info("### Start reading file : " + _fileEntity.getPath());
    // The progress value is reset here and then advanced only by readLine during readData.
    _isSuccess = true;
    _progress = 0.0f;

    // プロセス数、解析ステップ数、各ステップの棒要素数を取得
    readCount();

    // データを読込
    readData();

    // 解析終了
    _logger.info("### Finish reading file : " + _fileEntity.getPath());
  }

  /**
   * プロセス数、解析ステップ数、各ステップの棒要素数を取得.
   */
  private void readCount(){
    // 各プロセスID
    int currentProcessId = -1;
    // プロセス数
    int processCount = 0;
    // 各プロセスでの解析ステップ数
    List<Integer> stepCount = new ArrayList<Integer>();
    // 各解析ステップにおける棒要素数
    List<List<Integer>> barCount = new ArrayList<List<Integer>>();

    // BufferedReader生成
    BufferedReader br = null;
    // 読込中の行数
    int linecount = 0;
    // NIOMapperMode
    boolean isNIOMode = false;
    // BufferedReader取得
    try {
      br = IOUtil.getBufferedReader(_fileEntity,isNIOMode);
    } catch(Exception e) {
      _isSuccess = false;
      _logger.info("Failed to open file : " + _fileEntity.getPath());
    }

    if(_isSuccess){
      try{
        while(true){
          // Cancellation is checked once per line; the field is volatile, so a cancel() from
          // another thread is seen here.
          if (_isCanceled) {
            _isSuccess = false;
            break;
          }
          // 1行読み込み
          String line = br.readLine();
          // A null line means end of file and ends the scan normally.
          if(line == null){
            break;
          }
          // Only non-null lines are counted, so linecount ends as the file's line total used for
          // progress.
          linecount++;
          // Case[1] : "##### Process X : T.TTTTTTTE+0X"の行の場合
          if(line.startsWith(LABEL_START_OF_STEPS)){
            // 行を分割
            String[] lineSplit = line.trim().split("[\\s]+");
            // The line is split on whitespace, and "##### Process 3 : ..." gives tokens "#####",
            // "Process", "3", so index 2 is the ID.
            int processId = Integer.parseInt(lineSplit[2].trim());
            // 新しいプロセスである場合
            if(processId != currentProcessId){
              currentProcessId = processId;
              // プロセス数インクリメント
              processCount++;
              // 解析ステップ数初期化
              stepCount.add(0);
              // 各ステップにおける棒要素数を定義
              barCount.add(new ArrayList<Integer>());
            }
            int iProcess = processCount - 1;
            // 解析ステップ数をインクリメント
            stepCount.set(iProcess, stepCount.get(iProcess) + 1);
            // 各ステップにおける棒要素数を定義
            barCount.get(iProcess).add(0);
          }
          // Case[2] : "#### BarID = X, Elemset = X"の行の場合
          if(line.startsWith(LABEL_START_OF_BLOCK)){
            // A bar line counts toward the most recent step. If it appears before any step header,
            // processCount is 0, the index is -1, and the exception marks the read as failed.
            int iProcess = processCount - 1;
            int iStep = stepCount.get(iProcess) - 1;
            barCount.get(iProcess).set(iStep, barCount.get(iProcess).get(iStep) + 1);
          }
        }
      }catch(Exception e){
        // 棒要素ごとの結果ファイルの解析失敗
        _isSuccess = false;
        _logger.info("Error occured in reading file at " + linecount + "th line.");
        e.printStackTrace();
      }
    }

    if(br != null) {
      try {
        br.close();
      } catch(Exception e){
        e.printStackTrace();
      }
    }

    // 読み込みに失敗した場合は直ちに終了
    if(! _isSuccess) {
      // On failure no arrays are allocated, so the getters keep whatever they held before.
      return ;
    }

    // 全行数を記録
    _nLines = linecount;

    // プロセス数を記録
    _nProcesses = processCount;

    // 各プロセスごとの解析ステップ数を記録
    _nSteps = new int[_nProcesses];
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _nSteps[iProcess] = stepCount.get(iProcess);
    }

    // 各ステップでの棒要素数を記録
    _nBars = new int[_nProcesses][];
    // The arrays are jagged: each process has its own step count, and each step its own bar count.
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _nBars[iProcess] = new int[_nSteps[iProcess]];
      for(int j=0; j<_nSteps[iProcess]; j++){
        _nBars[iProcess][j] = barCount.get(iProcess).get(j);
      }
    }

    // 各棒要素の要素番号を記録
    _barID = new int[_nProcesses][][];
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _barID[iProcess] = new int[_nSteps[iProcess]][];
      for(int iStep=0; iStep<_nSteps[iProcess]; iStep++){
        _barID[iProcess][iStep] = new int[_nBars[iProcess][iStep]];
      }
    }

    // 各棒要素の材料セット名を記録
    _elementSet = new String[_nProcesses][][];
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _elementSet[iProcess] = new String[_nSteps[iProcess]][];
      for(int iStep=0; iStep<_nSteps[iProcess]; iStep++){
        _elementSet[iProcess][iStep] = new String[_nBars[iProcess][iStep]];
      }
    }

    // 各棒要素の始点座標を記録
    _p0 = new float[_nProcesses][][][];
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _p0[iProcess] = new float[_nSteps[iProcess]][][];
      for(int iStep=0; iStep<_nSteps[iProcess]; iStep++){
        // Each bar gets three components (x, y, z) for its point and vector arrays.
        _p0[iProcess][iStep] = new float[_nBars[iProcess][iStep]][3];
      }
    }

    // 各棒要素の終点座標を記録
    _p1 = new float[_nProcesses][][][];
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _p1[iProcess] = new float[_nSteps[iProcess]][][];
      for(int iStep=0; iStep<_nSteps[iProcess]; iStep++){
        _p1[iProcess][iStep] = new float[_nBars[iProcess][iStep]][3];
      }
    }

    // 各棒要素のx方向コサインを記録
    _v1 = new float[_nProcesses][][][];
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _v1[iProcess] = new float[_nSteps[iProcess]][][];
      for(int iStep=0; iStep<_nSteps[iProcess]; iStep++){
        _v1[iProcess][iStep] = new float[_nBars[iProcess][iStep]][3];
      }
    }

    // 各棒要素のy方向コサインを記録
    _v2 = new float[_nProcesses][][][];
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _v2[iProcess] = new float[_nSteps[iProcess]][][];
      for(int iStep=0; iStep<_nSteps[iProcess]; iStep++){
        _v2[iProcess][iStep] = new float[_nBars[iProcess][iStep]][3];
      }
    }

    // 各棒要素での評価点数を記録
    _nEvalPoints = new int[_nProcesses][][];
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _nEvalPoints[iProcess] = new int[_nSteps[iProcess]][];
      for(int iStep=0; iStep<_nSteps[iProcess]; iStep++){
        _nEvalPoints[iProcess][iStep] = new int[_nBars[iProcess][iStep]];
      }
    }

    // 各棒要素での結果データを記録
    _data = new float[_nProcesses][][][][];
    for(int iProcess=0; iProcess<_nProcesses; iProcess++){
      _data[iProcess] = new float[_nSteps[iProcess]][][][];
      for(int iStep=0; iStep<_nSteps[iProcess]; iStep++){
        // Each bar's table is left null here, because its row count is only known when readData
        // reaches that bar.
        _data[iProcess][iStep] = new float[_nBars[iProcess][iStep]][][];
      }
    }
  }

  /**
   * 棒要素ごとの結果データを読み込む.
   */
  private void readData(){
    // BufferedReader生成
    BufferedReader br = null;
    // 読込中の行の内容
    String line = "";
    // 読込中の行数
    int linecount = 0;
    // NIOMapperMode
    boolean isNIOMode = false;
    // データラベル検出用
    boolean isFirstBar = true;

    // BufferedReader取得
    try {
      // Opening the file again restarts reading from the first line for the second pass.
      br = IOUtil.getBufferedReader(_fileEntity,isNIOMode);
    } catch(Exception e) {
      _isSuccess = false;
      _logger.info("Failed to open file : " + _fileEntity.getPath());
    }

    if(_isSuccess){
      try{
        // 各プロセスにおけるループ
        for(int iProcess=0; iProcess<_nProcesses && _isSuccess; iProcess++){
          // 解析ステップにおけるループ
          for(int iStep=0; iStep<_nSteps[iProcess] && _isSuccess; iStep++){
            // 解析ステップのブロックの始まりを検出する.
            while(! line.startsWith(LABEL_START_OF_STEPS)){
              line = readLine(br);
              linecount++;
            }
            // 棒要素ごとのループ
            for(int iBar=0; iBar<_nBars[iProcess][iStep]; iBar++){
              // 棒要素のブロックの始まりを検出する.
              while(! line.startsWith(LABEL_START_OF_BLOCK)){
                line = readLine(br);
                linecount++;
              }
              // Line=#### BarID = X, Elemset = わくぐみ1
              String[] lineSplit = line.trim().split("[,\\s]+");
              _barID[iProcess][iStep][iBar] = Integer.parseInt(lineSplit[2].trim());
              _elementSet[iProcess][iStep][iBar] = lineSplit[4].trim();

              // Line=          p0 = ( X.XXXXXE+00,  X.XXXXXE+00,  X.XXXXXE+00)
              line = readLine(br);
              linecount++;
              // Splitting on parentheses, commas and whitespace turns "p0 = ( 1.0E+00,  2.0E+00,
              // 3.0E+00)" into "p0", "=", "1.0E+00", "2.0E+00", "3.0E+00", so indices 2 to 4 are
              // x, y and z.
              lineSplit = line.trim().split("[(),\\s]+");
              _p0[iProcess][iStep][iBar][0] = Float.parseFloat(lineSplit[2].trim());
              _p0[iProcess][iStep][iBar][1] = Float.parseFloat(lineSplit[3].trim());
              _p0[iProcess][iStep][iBar][2] = Float.parseFloat(lineSplit[4].trim());

              // Line=          p1 = ( X.XXXXXE+00, -X.XXXXXE+00,  X.XXXXXE+00)
              line = readLine(br);
              linecount++;
              lineSplit = line.trim().split("[(),\\s]+");
              _p1[iProcess][iStep][iBar][0] = Float.parseFloat(lineSplit[2].trim());
              _p1[iProcess][iStep][iBar][1] = Float.parseFloat(lineSplit[3].trim());
              _p1[iProcess][iStep][iBar][2] = Float.parseFloat(lineSplit[4].trim());

              // Line=          v1 = ( X.XXXXXE-00,  X.XXXXXE+00,  X.XXXXXE+00)
              line = readLine(br);
              linecount++;
              lineSplit = line.trim().split("[(),\\s]+");
              _v1[iProcess][iStep][iBar][0] = Float.parseFloat(lineSplit[2].trim());
              _v1[iProcess][iStep][iBar][1] = Float.parseFloat(lineSplit[3].trim());
              _v1[iProcess][iStep][iBar][2] = Float.parseFloat(lineSplit[4].trim());

              // Line=          v2 = ( X.XXXXXE-00,  X.XXXXXE+00,  X.XXXXXE+00)
              line = readLine(br);
              linecount++;
              lineSplit = line.trim().split("[(),\\s]+");
              _v2[iProcess][iStep][iBar][0] = Float.parseFloat(lineSplit[2].trim());
              _v2[iProcess][iStep][iBar][1] = Float.parseFloat(lineSplit[3].trim());
              _v2[iProcess][iStep][iBar][2] = Float.parseFloat(lineSplit[4].trim());

              // Line=          Number of evaluation points =   XX
              line = readLine(br);
              linecount++;
              lineSplit = line.trim().split("[\\s]+");
              _nEvalPoints[iProcess][iStep][iBar] = Integer.parseInt(lineSplit[4].trim());

              // Line= x       y       z       Mx       My       Mz       Fx       Fy       Fz       T
              // Case[4] : データラベルが異なる場合
              line = readLine(br);
              linecount++;
              // The first two characters of the label line are dropped before it is split into
              // names.
              lineSplit = line.substring(2).trim().split("[\\s]+");
              // The first bar defines the label names and the column count used by every table.
              if(isFirstBar){
                _nLabels = lineSplit.length;
                // ラベル名を記録
                _label = lineSplit;
                isFirstBar = false;
              }
              else if(! Common.isSameStringArray(_label, lineSplit)){
                _isSuccess = false;
                _logger.severe("Error: different label appeared at " + linecount
                    + "th line.");
                // The break leaves only the bar loop; the success conditions on the step and
                // process loops then stop the rest of the pass.
                break;
              }

              // 結果データの読込
              _data[iProcess][iStep][iBar] = new float[_nEvalPoints[iProcess][iStep][iBar]][_nLabels];
              for(int iEvalPoint=0; iEvalPoint<_nEvalPoints[iProcess][iStep][iBar]; iEvalPoint++){
                // 1行読込
                line = readLine(br);
                linecount++;
                lineSplit = line.trim().split("[\\s]+");
                for(int iLabel=0; iLabel<_nLabels; iLabel++){
                  _data[iProcess][iStep][iBar][iEvalPoint][iLabel] = Float.parseFloat(lineSplit[iLabel].trim());
                }
              }
            }
          }
        }
      }catch(Exception e){
        // 棒要素ごとの結果ファイルの解析失敗
        _isSuccess = false;
        _logger.severe("Error occured in reading file at " + linecount + "th line.");
        e.printStackTrace();
      }
    }

    // The reader is closed whether parsing finished, failed or stopped on a label mismatch.
    if(br != null) {
      try {
        br.close();
      } catch(Exception e){
        e.printStackTrace();
      }
    }
  }

  /**
   * 1行読み込み.
   * 
   * @param br BufferedReader
   * @return 読み込んだ文字列
   */
  private String readLine(BufferedReader br) throws IOException {
    String line = br.readLine();
    // 進捗を更新
    _progress += 1.0/_nLines;
    return line;
  }

  /**
   * キャッシュファイルの保存処理.
   */
  public void saveCacheFile() {

  }

  /**
   * 連続プロセス数を出力.
   * 
   * @return 連続プロセス数
   */
  public int getNumProcesses(){
    // This and the other getters return the arrays this reader holds; they are allocated only by a
    // successful readCount.
    return _nProcesses;
  }

  /**
   * 各プロセスにおける解析ステップ数を出力.
   * 
   * @return 各プロセスにおける解析ステップ数
   */
  public int[] getNumSteps(){
    return _nSteps;
  }

  /**
   * 各解析ステップにおける棒要素数を出力.
   * 
   * @return 各解析ステップにおける棒要素数
   */
  public int[][] getNumBars(){
    return _nBars;
  }

  /**
   * 各棒要素の要素番号を出力.
   * 
   * @return 各棒要素の要素番号
   */
  public int[][][] getBarID(){
    return _barID;
  }

  /**
   * 材料セット名を出力.
   * 
   * @return 材料セット名
   */
  public String[][][] getElementSet() {
    return _elementSet;
  }

  /**
   * 各棒要素の始点座標を出力.
   * 
   * @return 各棒要素の始点座標
   */
  public float[][][][] getP0() {
    return _p0;
  }

  /**
   * 各棒要素の終点座標を出力.
   * 
   * @return 各棒要素の終点座標
   */
  public float[][][][] getP1() {
    return _p1;
  }

  /**
   * 各棒要素のx方向コサインを出力.
   * 
   * @return 各棒要素のx方向コサイン
   */
  public float[][][][] getV1() {
    return _v1;
  }
  /**
   * 各棒要素のy方向コサインを出力.
   * 
   * @return 各棒要素のy方向コサイン
   */
  public float[][][][] getV2() {
    return _v2;
  }

  /**
   * 各棒要素での評価点数を出力.
   * 
   * @return 各棒要素での評価点数
   */
  public int[][][] getNumEvalPoint() {
    // Gives the row count of each bar's table in getData.
    return _nEvalPoints;
  }

  /**
   * 各棒要素での結果データを出力.
   * 
   * @return 各棒要素での結果データ
   */
  public float[][][][][] getData() {
    // Indexed [process][step][bar][evaluation point][label column].
    return _data;
  }

  /**
   * データラベル数を出力.
   * 
   * @return データラベル数
   */
  public int getNumLabels() {
    return _nLabels;
  }

  /**
   * データラベル文字列を出力.
   * @return データラベル文字列
   */
  public String[] getLabel() {
    // The names from the first bar's label line, in column order.
    return _label;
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
    // Only the line loop in readCount checks this flag.
    _isCanceled = true;
  }

  /**
   * ファイル読み込みを行う幅の進捗率を出力.
   * @return 進捗率
   */
  public float getProgress() {
    // Advanced by readLine during readData, so another thread can poll it while a read runs.
    return _progress;
  }
}
