/*
 * Turns a line-based configuration into either a movie or a text history of one particle.
 * startProcess reads the first block headed by a Common line, up to the next blank line, and takes
 * from it the mode, the output paths, the colour-bar settings, the particle ID and the view
 * commands. It then hands the index where that block ended to makeMovie or makeParticleHistory.
 * Both walk the later blocks headed by Frame lines, import each block's File entries through
 * FileImporter and ModelControl.waitImportFiles, and report progress on the shared
 * DoubleBarMonitorDialog. makeMovie applies view commands through the View2DEventListener, saves
 * numbered PNG screenshots into Common.PATH_DIR_FOR_IMAGE, and finally runs the external encoder
 * over them in exexuteAVCONV, where TempExe threads collect the encoder's console output.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.io.FileImporter;
import jp.fenmevel.java.viewer.particleViewer.io.IOUtil;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.DoubleBarMonitorDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
* 動画作成を行うクラス
*/
public class MovieControl {

    //---------------------------------------------------------------
    // Constant
    //---------------------------------------------------------------
    private static final int MODE_UNDEFINED = -1;

    /**
     * Numeric modes chosen by the Mode entry of the Common block; if no entry is accepted, the
     * private undefined mode stays and startProcess returns false without producing anything.
     */
    public static final int MODE_RENDER_MOVIE = 1;
    public static final int MODE_PARTICLE_HISTORY = 2;

    /**
     * Values accepted after "Mode=", compared ignoring case and surrounding spaces, so "Mode =
     * modeRenderMovie" selects MODE_RENDER_MOVIE.
     */
    public static final String MODE_RENDER_MOVIE_STRING = "ModeRenderMovie";
    public static final String MODE_PARTICLE_HISTORY_STRING = "ModeParticleHistory";

    /**
     * Colour-bar modes set by ColorBarMode; NONE is also the starting value when no such entry
     * appears, and then no ColorBarRange line is added to the frame views.
     */
    public static final int MODE_COLORBAR_NONE = -1;
    // movieの時のみ使える、動画全体でカラーバーは一定
    public static final int MODE_COLORBAR_AUTO = 10;
    // movieの時のみ使える、フレームごとにカラーバーが変化
    public static final int MODE_COLORBAR_RESPECTIVE = 20;
    // movieの時のみ使える、カラーバーの範囲をマニュアルで入力
    public static final int MODE_COLORBAR_MANUAL = 30;

    /**
     * Accepted values of ColorBarMode, compared ignoring case; an unknown value keeps the earlier
     * mode and the line is logged as an error.
     */
    public static final String MODE_COLORBAR_NONE_STRING = "ModeColorBarNone";
    public static final String MODE_COLORBAR_AUTO_STRING = "ModeColorBarAuto";
    public static final String MODE_COLORBAR_RESPECTIVE_STRING = "ModeColorBarRespective";
    public static final String MODE_COLORBAR_MANUAL_STRING = "ModeColorBarManual";

    /**
     * Keys of the configuration file. A line is first routed by whether its trimmed text starts
     * with the key exactly as written here, and only then is its key part compared ignoring case,
     * so "mode=..." is not read as a Mode entry but goes to the view-parameter check.
     */
    public static final String LABEL_COMMON = "Common";
    public static final String LABEL_MODE = "Mode";
    public static final String LABEL_SAVE_FILE = "SaveFile";
    public static final String LABEL_SAVE_DIR_FOR_IMAGE = "SaveDirForImage";

    public static final String LABEL_COLORBAR_MODE = "ColorBarMode";
    public static final String LABEL_MANUAL_COLORBAR_RANGE = "ManualColorBarRange";
    public static final String LABEL_PARTICLE_ID_FOR_HISTORY = "ParticleIDForHistory";

    /**
     * Frame starts each per-frame block, and its value is how many images that block's view is
     * saved as; File lines inside such a block name the result files to import.
     */
    public static final String LABEL_FRAME = "Frame";
    public static final String LABEL_FILE = "File";

    /**
     * Defaults in the whitespace-separated form that addOptions splits into separate command-line
     * arguments.
     */
    public static final String DEFAULT_OPTION_INPUT = "-r 1";
    public static final String DEFAULT_OPTION_OUTPUT = "-y -qscale 0";

    // 一時的に作成する画像ファイルの接頭辞
    private static final String SAVE_IMAGE_PREFIX = "Image_";
    // 一時的に作成する画像ファイルの拡張子
    private static final String SAVE_IMAGE_EXTENSION = ".png";
    // 一時的に作成する画像ファイルの形式
    private static final String SAVE_IMAGE_TYPE = "PNG";
    // 一時的に作成する画像ファイルのファイル名の桁数、ゼロ埋め
    private static final int LENGTH_OF_SAVE_IMAGE_FILE_COUNT = 10;
    // 動画作成プログラムのデフォルトのパス
    public static final String DEFAULT_PATH_FOR_MOVIE_RENDERING_PROGRAM = "bin" + Common.FILE_SEARATOR
            + "avconv.exe";

    //---------------------------------------------------------------
    // Variable
    //---------------------------------------------------------------
    private Logger _logger;
    // リソース管理所
    private ResourceManager _rm;

    /**
     * Receives view commands (checked while parsing, applied while rendering), error dialogs,
     * step-number updates and the screenshot requests.
     */
    private View2DEventListener _eventListener;
    /**
     * Passed to every FileImporter; before a frame is rendered it is given the imported drawers
     * and the chosen variable name.
     */
    private ViewControlListener _viewControlListener;

    /**
     * Configuration lines indexed from 0, and these indices are what the error log shows; a null
     * entry is skipped while looking for a block header and ends a block when met inside one.
     */
    private String[] _movieConfigurations;

    //---------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------

    /**
    * コンストラクタ。設定ファイルの内容を配列形式で指定
    */
    public MovieControl(String[] configurations, View2DEventListener eventListener,
            ViewControlListener viewControlListener) {
        // init runs first so the logger and listeners are set; the caller's array itself is
        // stored, so later changes to it are seen by process.
        init(eventListener, viewControlListener);
        _movieConfigurations = configurations;
    }

    /**
    * コンストラクタ。設定ファイルのパスを指定
    */
    public MovieControl(String filePath, View2DEventListener eventListener,
            ViewControlListener viewControlListener) {
        init(eventListener, viewControlListener);
        // The file is read once here; process later works only on the resulting line array.
        _movieConfigurations = IOUtil.readFileToGetStringArray(filePath);
    }

    //---------------------------------------------------------------
    // Private methods
    //---------------------------------------------------------------


    /**
    * 初期化
    */
    private void init(View2DEventListener eventListener, ViewControlListener viewControlListener) {
        // Each instance logs under its class name at the level set globally in Common.
        _logger = Logger.getLogger(this.getClass().getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        // リソース管理所
        _rm = ResourceManager.getInstance();
        _eventListener = eventListener;
        _viewControlListener = viewControlListener;
    }

    //---------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------

    /**
    * 動画作成を行う。設定ファイルを読み込んで実際は作業を行う。
    */
    public boolean process(DoubleBarMonitorDialog doubleBarMonitorDialog) {
        // Returns false when no usable Mode was found, when the encoder program is missing, or
        // when the image folder could not be emptied.
        boolean isSuccess = true;
        isSuccess = startProcess(doubleBarMonitorDialog);

        return isSuccess;
    }

    /**
    * 設定ファイルを読み込んで実際は作業を行う。
    */
    private boolean startProcess(DoubleBarMonitorDialog doubleBarMonitorDialog) {
        boolean isSuccess = true;
        // Collects an "index:line" entry for each line that is not understood; makeMovie and
        // makeParticleHistory append to the same buffer, and it is logged once at the end.
        StringBuffer sbError = new StringBuffer();
        // 文字列定数
        String SPACE = " ";
        String EQUAL = "=";
        String COMMA = ",";

        // Parsed settings start at these defaults and later entries overwrite earlier ones, so
        // order matters: ManualColorBarRange followed by ColorBarMode=ModeColorBarAuto resets the
        // range to the infinite start values, while the reverse order keeps the manual numbers as
        // the starting bounds of the automatic search.
        int mode = MODE_UNDEFINED;
        int modeColorBar = MODE_COLORBAR_NONE;
        float[] colorBarRange = null;
        String saveFilePath = null;
        String saveDirPathForImage = null;

        String[] viewConfigurationsCommon = null;
        String variableName = null;

        // Stays -1 when no valid ParticleIDForHistory entry appears; the ID is not checked against
        // any data here.
        int particleIDForHistory = -1;

        String line = null;
        String[] lineSplit = null;

        // ベースになる設定項目を読み込む
        int lineNumber = 0;
        // Only the first line whose trimmed text starts with Common is used; lines before it are
        // skipped, and the break at the end of the body stops after that one block.
        while (lineNumber < _movieConfigurations.length) {
            line = _movieConfigurations[lineNumber];
            if (line == null || !line.trim().startsWith(LABEL_COMMON)) {
                lineNumber++;
                continue;
            }

            // Reads the block body up to the first blank or null line. lineNumber is left on that
            // terminating line, or at the array end, and that index is where the Frame search
            // starts later.
            lineNumber++;
            ArrayList<String> listViewConfigurations = new ArrayList<String>();
            while (lineNumber < _movieConfigurations.length) {
                line = _movieConfigurations[lineNumber];
                // A null line ends the block just like a blank one, so a Common line with nothing
                // after it leaves every setting at its default.
                if (line == null || line.trim().length() == 0) {
                    break;
                }

                boolean isOK = false;
                // Modeを設定
                if (line.trim().startsWith(LABEL_MODE)) {
                    // Modeの時
                    lineSplit = line.split(EQUAL);
                    // split breaks on every '=', so the value is only the text between the first
                    // and second '='; a line without '=' gives one element, is rejected here and
                    // is logged.
                    if (lineSplit.length < 2 || !lineSplit[0].trim().equalsIgnoreCase(LABEL_MODE)) {
                    } else {
                        String strMode = lineSplit[1].trim();
                        if (strMode.equalsIgnoreCase(MODE_RENDER_MOVIE_STRING)) {
                            mode = MODE_RENDER_MOVIE;
                            isOK = true;
                        } else if (strMode.equalsIgnoreCase(MODE_PARTICLE_HISTORY_STRING)) {
                            mode = MODE_PARTICLE_HISTORY;
                            isOK = true;
                        }
                    }
                } else if (line.trim().startsWith(LABEL_SAVE_FILE)) {
                    // SaveFileの時
                    lineSplit = line.split(EQUAL);
                    if (lineSplit.length < 2 || !lineSplit[0].trim().equalsIgnoreCase(LABEL_SAVE_FILE)) {
                    } else {
                        // Paths are trimmed but not checked; a later SaveFile entry replaces an
                        // earlier one.
                        saveFilePath = lineSplit[1].trim();
                        isOK = true;
                    }
                } else if (line.trim().startsWith(LABEL_SAVE_DIR_FOR_IMAGE)) {
                    // SaveDirForImageの時
                    lineSplit = line.split(EQUAL);
                    if (lineSplit.length < 2 || !lineSplit[0].trim().equalsIgnoreCase(LABEL_SAVE_DIR_FOR_IMAGE)) {
                    } else {
                        saveDirPathForImage = lineSplit[1].trim();
                        isOK = true;
                    }
                } else if (line.trim().startsWith(LABEL_COLORBAR_MODE)) {
                    // ColorBarModeの時
                    lineSplit = line.split(EQUAL);
                    if (lineSplit.length < 2 || !lineSplit[0].trim().equalsIgnoreCase(LABEL_COLORBAR_MODE)) {
                    } else {
                        String strModeColorBar = lineSplit[1].trim();
                        if (strModeColorBar.equalsIgnoreCase(MODE_COLORBAR_NONE_STRING)) {
                            modeColorBar = MODE_COLORBAR_NONE;
                            isOK = true;
                        } else if (strModeColorBar.equalsIgnoreCase(MODE_COLORBAR_AUTO_STRING)) {
                            modeColorBar = MODE_COLORBAR_AUTO;
                            // +infinity as minimum and -infinity as maximum are the starting point
                            // for the range that makeMovie's search pass gathers through
                            // getVariableMinMax.
                            colorBarRange = new float[] {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
                            isOK = true;
                        } else if (strModeColorBar.equalsIgnoreCase(MODE_COLORBAR_MANUAL_STRING)) {
                            // Manual mode sets no range by itself; the numbers come from
                            // ManualColorBarRange, and if none is valid the mode falls back after
                            // parsing.
                            modeColorBar = MODE_COLORBAR_MANUAL;
                            isOK = true;
                        } else if (strModeColorBar.equalsIgnoreCase(MODE_COLORBAR_RESPECTIVE_STRING)) {
                            modeColorBar = MODE_COLORBAR_RESPECTIVE;
                            isOK = true;
                        }
                    }
                } else if (line.trim().startsWith(LABEL_MANUAL_COLORBAR_RANGE)) {
                    lineSplit = line.split(EQUAL);
                    if (lineSplit.length < 2 || !lineSplit[0].trim().equalsIgnoreCase(LABEL_MANUAL_COLORBAR_RANGE)) {
                    } else {
                        // Only the first two comma-separated values are used.
                        // "ManualColorBarRange=0.5, 2" gives {0.5, 2.0}, while "2, 0.5" fails the
                        // min <= max test, keeps the earlier range and logs the line; equal values
                        // are allowed.
                        String[] strRange = lineSplit[1].split(COMMA);
                        if (strRange.length >= 2) {
                            float rangeMin = 0;
                            float rangeMax = 0;
                            try {
                                rangeMin = Float.parseFloat(strRange[0].trim());
                                rangeMax = Float.parseFloat(strRange[1].trim());
                                if (rangeMin <= rangeMax) {
                                    colorBarRange = new float[]{rangeMin,rangeMax};
                                    isOK = true;
                                }
                            } catch (Exception e) {
                                // A non-numeric value prints its trace here, and the line is also
                                // logged as an error because isOK stays false.
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (line.trim().startsWith(LABEL_PARTICLE_ID_FOR_HISTORY)) {
                    lineSplit = line.split(EQUAL);
                    if (lineSplit.length < 2 || !lineSplit[0].trim().equalsIgnoreCase(LABEL_PARTICLE_ID_FOR_HISTORY)) {
                    } else {
                        // The value is trimmed before parsing, so "ParticleIDForHistory = 12"
                        // gives 12, while "12a" is rejected and logged.
                        try {
                            // 数値に変換できるかチェックする
                            particleIDForHistory = Integer.parseInt(lineSplit[1].trim());
                            isOK = true;
                        } catch (Exception e) {
                            // パーティクル情報は保持していないから、この時点でチェックはできない
                            // 数値に変換できなかったからparticleIDForHistoryは-1のままになる
                        }
                    }
                } else {
                    // その他の場合
                    lineSplit = line.split(EQUAL);
                    // Any other key, including a line without '=', goes to checkViewParameters,
                    // with params null when there is no value; accepted lines are kept verbatim so
                    // makeMovie can replay them before each frame.
                    String command = lineSplit[0].trim();
                    String[] params = null;
                    if (lineSplit.length >= 2) {
                        params = lineSplit[1].split(COMMA);
                    }

                    // コマンドが存在するかを調べ、その返り値がtrueなら
                    if (_eventListener.checkViewParameters(command, params)) {
                        listViewConfigurations.add(line);
                        isOK = true;

                        // Variable Nameを保存しておく
                        if (command.equalsIgnoreCase("VariableName")) {
                            // Only the first comma-separated value after VariableName is kept;
                            // makeMovie uses it to pick a matching label in each imported file
                            // set.
                            variableName = params[0].trim();
                        }
                    }
                }

                // Rejected lines are recorded with their 0-based array index, not a 1-based line
                // number.
                if (!isOK) {
                    // エラーログにでないものは、読み込みに成功したとみなす
                    sbError.append(lineNumber).append(":").append(line).append(Common.EOL);
                }
                lineNumber++;
            }

            // Stays null when the block has no accepted view lines; otherwise it is the shared
            // prefix joined before each frame's own view lines.
            if (listViewConfigurations.size() > 0) {
                viewConfigurationsCommon = Common.toStringArray(listViewConfigurations);
            }

            break;
        }
        // 設定の読み込みが終わった

        // マニュアルモードでカラーバーの範囲が指定されているが入力されていない
        if (mode == MODE_RENDER_MOVIE && modeColorBar == MODE_COLORBAR_MANUAL && colorBarRange == null) {
            // Manual mode without a valid range falls back to per-frame colour bars, so no
            // ColorBarRange line is added while rendering.
            _logger.info("## Manual colorbar range is not defined.");
            modeColorBar = MODE_COLORBAR_RESPECTIVE;
        }

        // Checked before any image is made: if the path is unset or does not exist, the error
        // dialog is shown and false is returned, and the image folder is left untouched.
        if (mode == MODE_RENDER_MOVIE) {
            // 動画作成ソフトがあるかをチェック
            String pathAVCONV = UserControl.getInstance().getPathForMovieRenderingProgram();
            File filrAVCONV = null;
            if (pathAVCONV != null) {
                filrAVCONV = new File(pathAVCONV);
            }
            if (filrAVCONV == null || !filrAVCONV.exists()) {
                // 動画作成ソフトが存在しない
                String message = _rm.getString("error.movieRenderingProgram.message");
                String title = _rm.getString("error.movieRenderingProgram.title");
                _eventListener.showErrorMessageDialog(message, title);
                isSuccess = false;
                return isSuccess;
            }
        }


        // 動画を作る時
        if (mode == MODE_RENDER_MOVIE) {
            // lineNumber is where the Common block ended, so Frame blocks are searched for only
            // after it.
            isSuccess = makeMovie(modeColorBar, colorBarRange, variableName, saveFilePath, saveDirPathForImage, viewConfigurationsCommon, lineNumber, sbError, doubleBarMonitorDialog);
        } else if (mode == MODE_PARTICLE_HISTORY) {
            // パーティクルの履歴を取得する時
            isSuccess = makeParticleHistory(saveFilePath, particleIDForHistory, lineNumber, sbError, doubleBarMonitorDialog);
        } else {
            // Reached when no Mode entry was accepted, including when no Common line exists at
            // all; nothing is produced, and the log still gets "Finish process.".
            isSuccess = false;
        }

        // The collected bad lines are logged only after the chosen mode has finished, so they
        // include those found while walking the Frame blocks.
        if (sbError.length() > 0) {
            _logger.info("Errors" + Common.EOL + sbError.toString());
        }
        if (mode == MODE_RENDER_MOVIE) {
            _logger.info("Finish rendering movie.");
        } else if (mode == MODE_PARTICLE_HISTORY) {
            _logger.info("Finish making particle history.");
        } else {
            _logger.info("Finish process.");
        }

        return isSuccess;
    }

    /**
     * Walks the Frame blocks in up to two passes over the same lines. In automatic colour-bar
     * mode, pass 0 imports every block only to widen colorBarRange, and pass 1 imports them again
     * and renders; other modes skip pass 0. The return value only reports whether the image folder
     * was emptied; a failed import skips that block's images but does not change it.
     */
    private boolean makeMovie(int modeColorBar, float[] colorBarRange, String variableName, String saveFilePath, String saveDirPathForImage, String[] viewConfigurationsCommon, int startLineNumber, StringBuffer sbError, DoubleBarMonitorDialog doubleBarMonitorDialog) {
        boolean isSuccess = true;

        String SPACE = " ";
        String EQUAL = "=";
        String COMMA = ",";

        String line = null;
        String[] lineSplit = null;

        // Frameブロックの数を数える
        int nBlocks = countNumberOfBlocks(startLineNumber);

        // 進捗ダイアログを表示（カラーバーがオートモードの場合は2倍）
        if (modeColorBar == MODE_COLORBAR_AUTO) {
            // Automatic mode imports every block twice, so the dialog gets twice as many steps;
            // nextBlock is called only for blocks that list at least one file, so blocks without
            // files never advance it.
            doubleBarMonitorDialog.init(_rm.getString("dialog.renderMovie.title.movie.processing"), nBlocks * 2);
        } else {
            doubleBarMonitorDialog.init(_rm.getString("dialog.renderMovie.title.movie.processing"), nBlocks);
        }

        // 画像が保存されているフォルダを空にする
        StringBuffer sbTemp = new StringBuffer();
        // Old images are removed first so images from an earlier run cannot join this numbered
        // sequence. If deletion reports failure, no image is made, the encoder is not run and
        // false is returned.
        isSuccess = IOUtil.deleteDirectoryContents(Common.PATH_DIR_FOR_IMAGE, sbTemp);
        if (sbTemp.length() > 0) {
            String message = "Failed to delete : " + sbTemp.toString();
            _logger.info(message);
        }

        if (isSuccess) {
            // ファイル名を数えるカウンター
            int count = 0;

            //---- ここで画像を作成する ----//
            // 0           ： カラーバーの範囲を探す
            // loopRendering ： 画像を吐く

            // カラーバーの範囲を見つけるのは自動モードの場合のみ
            // 0:探す、1:実行
            int loopSearchColorBarRange = 0;
            // Pass 0 searches the colour-bar range and pass 1 renders. Only the rendering pass
            // increments count, so images are numbered 1, 2, 3 and so on in order across all
            // blocks.
            int loopRendering = 1;

            // 0 or 1で2回走らせる
            for (int makeMovieLoop = 0; makeMovieLoop < 2 && !doubleBarMonitorDialog.isCanceled(); makeMovieLoop++) {
                // loopSearchColorBarRangeの時は自動モードの場合のみ実行
                if (modeColorBar != MODE_COLORBAR_AUTO && makeMovieLoop == loopSearchColorBarRange) {
                    // モードが自動でなく、カラーバーの範囲を探している時
                    continue;
                }

                // 最初は何行目からであるかは以前取得済み
                int lineNumber = startLineNumber;
                // Each pass restarts at the end of the Common block and stops early once the
                // dialog is cancelled; even after a cancel, the encoder still runs on whatever
                // images were saved.
                while (lineNumber < _movieConfigurations.length && !doubleBarMonitorDialog.isCanceled()) {
                    line = _movieConfigurations[lineNumber];
                    if (line == null || !line.trim().startsWith(LABEL_FRAME)) {
                        lineNumber++;
                        continue;
                    }

                    // Frame=の時
                    // 連続画像の場合
                    lineSplit = line.split(EQUAL);
                    // A missing or non-integer count, such as "Frame" alone or "Frame=x", leaves 1
                    // and logs the line; a count of 0 or less saves no image for this block.
                    int nFrames = 1;
                    try {
                        nFrames = Integer.parseInt(lineSplit[1].trim());
                    } catch (Exception e) {
                        sbError.append(lineNumber).append(":").append(line).append(Common.EOL);
                    }

                    lineNumber++;
                    // 次の行を見て、FileとViewのコマンドを拾う
                    // Viewに関する設定を保存する
                    ArrayList<String> listFilePaths = new ArrayList<String>();
                    ArrayList<String> listViewConfigurations = new ArrayList<String>();
                    // Frame直下のViewに関する項目を行う
                    while (lineNumber < _movieConfigurations.length) {
                        line = _movieConfigurations[lineNumber];
                        // Same ending rule as the Common block: the first blank or null line
                        // closes this block, and the outer loop then looks for the next Frame
                        // line.
                        if (line == null || line.trim().length() == 0) {
                            break;
                        }

                        boolean isOK = false;
                        if (line.trim().startsWith(LABEL_FILE)) {
                            // Fileの場合
                            lineSplit = line.split(EQUAL);
                            if (lineSplit.length < 2 || !lineSplit[0].trim().equalsIgnoreCase(LABEL_FILE)) {
                            } else {
                                String tmpPath = lineSplit[1].trim();
                                listFilePaths.add(tmpPath);
                                isOK = true;
                            }
                        } else {
                            // その他の場合
                            lineSplit = line.split(EQUAL);
                            // A line of only '=' characters splits to an empty array; this check
                            // skips it, so the line is logged as an error.
                            if (lineSplit.length >= 1) {
                                String command = lineSplit[0].trim();
                                String[] params = null;
                                if (lineSplit.length >= 2) {
                                    params = lineSplit[1].split(COMMA);
                                }

                                // コマンドが存在するかを調べ、その返り値がtrueなら
                                if (_eventListener.checkViewParameters(command, params)) {
                                    listViewConfigurations.add(line);
                                    isOK = true;
                                }
                            }
                        }

                        // In automatic mode every block is parsed in both passes, so each bad line
                        // here is logged twice.
                        if (!isOK) {
                            // エラーログにでないものは、読み込みに成功したとみなす
                            sbError.append(lineNumber).append(":").append(line).append(Common.EOL);
                        }
                        lineNumber++;
                    }

                    // Fileのインポートに成功したかを表すフラグ
                    boolean isSuccessImportingFiles = true;
                    // When a block lists no File entry the flag stays true, so the block is still
                    // rendered without importing anything new.
                    if (listFilePaths.size() > 0) {
                        File[] tmpFiles = new File[listFilePaths.size()];
                        for (int i = 0; i < listFilePaths.size(); i++) {
                            tmpFiles[i] = new File(listFilePaths.get(i));
                        }

                        FileImporter fileImporter = new FileImporter(tmpFiles, _viewControlListener);
                        // 読み込みの終了を待ち、成功したかをみる
                        isSuccessImportingFiles = ModelControl.waitImportFiles(fileImporter, doubleBarMonitorDialog);

                        // Both the wait result and the importer's own result must be true; a
                        // failed import skips this block's images but still advances the progress
                        // step below.
                        if (isSuccessImportingFiles) {
                            isSuccessImportingFiles = fileImporter.isSuccess();
                        }

                        if (isSuccessImportingFiles) {
                            // Uses the listener's current variable unless the configured
                            // VariableName matches one of the imported labels, in which case
                            // getHitLabel gives the label to use.
                            String currentVariableName = _viewControlListener.getCurrentVariableName();
                            String[] labels = fileImporter.getLabels();

                            // ラベルが空ではない
                            if (labels != null && labels.length > 0) {
                                // 指定したvariableNameがlabels内に存在する
                                if (Common.isContained(variableName, labels)) {
                                    // Labelに当てはまるvariable名を変数nameに取得する
                                    currentVariableName = Common.getHitLabel(variableName, labels);
                                }
                            }

                            ModelDrawer[] modelDrawers = fileImporter.getModelDrawers();
                            // loopSearchColorBarRangeの時は自動モードの場合のみ実行
                            if (makeMovieLoop == loopSearchColorBarRange) {
                                // colorBarRange is one array shared across all blocks, so after
                                // pass 0 it holds what getVariableMinMax gathered over every
                                // drawer of every block.
                                if (modeColorBar == MODE_COLORBAR_AUTO && colorBarRange != null) {
                                    // カラーバーの範囲を保存しておく
                                    for (int i = 0; i < modelDrawers.length; i++) {
                                        modelDrawers[i].getVariableMinMax(currentVariableName, colorBarRange);
                                    }
                                }
                            } else if (makeMovieLoop == loopRendering) {
                                // loopRenderingの時は描画を行う
                                // ロードしたデータを設定しておく。
                                _viewControlListener.setModelDrawers(modelDrawers);
                                // Variable Nameを変更
                                _viewControlListener.setVariableName(currentVariableName);

                                // ステップ数を設定
                                String strStepNumber = FileImporter.getStepNumberFromResultFile(tmpFiles);
                                // setParameter is called only when a step number can be read from
                                // the files.
                                if (strStepNumber != null) {
                                    _eventListener.setParameter("stepNumber", strStepNumber);
                                }
                            }
                        }
                        // One progress step per block with files, in every pass that reaches it.
                        doubleBarMonitorDialog.nextBlock();
                    }

                    //---- ここで画像を作成する ----//
                    // 0           ： カラーバーの範囲を探す
                    // loopRendering ： 画像を吐く
                    // loopSearchColorBarRangeの時は自動モードの場合のみ実行
                    if (isSuccessImportingFiles && makeMovieLoop == loopRendering) {
                        // Auto and manual modes pass the fixed range as an extra view line, so
                        // {0.0, 2.5} becomes "ColorBarRange=0.0,2.5"; respective and none modes
                        // add nothing. Being added last, it comes after the block's own view
                        // lines.
                        if ((modeColorBar == MODE_COLORBAR_AUTO || modeColorBar == MODE_COLORBAR_MANUAL) && colorBarRange != null && colorBarRange.length >= 2) {
                            {
                                // カラーバーの範囲を保存しておく
                                String tmpConf = "ColorBarRange" + EQUAL + colorBarRange[0] + COMMA + colorBarRange[1];
                                listViewConfigurations.add(tmpConf);
                            }
                        }

                        // 設定ファイルより、Viewの設定を読み込む。
                        // Frameの設定を読み込む前に、ImageSize等のViewの設定をすませておく
                        String[] tmpConfs = Common.toStringArray(listViewConfigurations);
                        // Common lines come first and this block's lines after them; each is split
                        // on '=' and ',' and sent to setViewParameters in that order before any
                        // image is saved.
                        String[] viewConfigurations = Common.joinStringArray(viewConfigurationsCommon, tmpConfs);

                        for (int i = 0; i < viewConfigurations.length; i++) {
                            line = viewConfigurations[i];
                            // コマンドはイベントリスナへ送る
                            lineSplit = line.split(EQUAL);
                            if (lineSplit.length >= 1) {
                                String command = lineSplit[0].trim();
                                String[] params = null;
                                if (lineSplit.length >= 2) {
                                    params = lineSplit[1].split(COMMA);
                                }

                                _eventListener.setViewParameters(command, params);
                            }
                        }

                        // 画像を作成
                        for (int countFrame = 0; countFrame < nFrames; countFrame++) {
                            // Each of the nFrames iterations saves the current screen under the
                            // next number, so the fourth image overall is Image_0000000004.png,
                            // and a block with Frame=3 gives three consecutive images of the same
                            // view.
                            String tmpImageFilePath = Common.PATH_DIR_FOR_IMAGE;
                            String formattedFileCount = formatInteger(count + 1, LENGTH_OF_SAVE_IMAGE_FILE_COUNT);
                            String fileName = SAVE_IMAGE_PREFIX + formattedFileCount + SAVE_IMAGE_EXTENSION;
                            _eventListener.saveScreenImage(tmpImageFilePath + fileName, SAVE_IMAGE_TYPE);

                            // Optionally keeps a second copy of each image under the same name in
                            // SaveDirForImage, creating the folder if needed; the encoder reads
                            // only the temporary folder.
                            if (saveDirPathForImage != null && saveDirPathForImage.length() > 0) {
                                File dirSaveImage = new File(saveDirPathForImage);
                                dirSaveImage.mkdirs();
                                tmpImageFilePath = dirSaveImage.getAbsolutePath() + Common.FILE_SEARATOR;
                                _eventListener.saveScreenImage(tmpImageFilePath + fileName, SAVE_IMAGE_TYPE);
                            }

                            count++;
                        }
                    }
                }
            }

            // 画像を動画に変換する
            exexuteAVCONV(saveFilePath);
        }

        return isSuccess;
    }

    /**
     * The command is the program, the input options, -i, the image pattern, the output options,
     * then saveFilePath. With the default options it becomes program, -r, 1, -i, pattern, -y,
     * -qscale, 0, saveFilePath. Failures are printed and logged, not returned.
     */
    private void exexuteAVCONV(String saveFilePath) {
        UserControl userControl = UserControl.getInstance();
        String pathAVCONV = userControl.getPathForMovieRenderingProgram();
        String optionInput = userControl.getMovieOptionInput();
        // The pattern uses the same prefix, width and extension as the names built with
        // formatInteger in makeMovie.
        String formatInputFiles = SAVE_IMAGE_PREFIX + "%" + LENGTH_OF_SAVE_IMAGE_FILE_COUNT + "d" + SAVE_IMAGE_EXTENSION;
        // パス区切りを含む
        String pathInput = Common.PATH_DIR_FOR_IMAGE + formatInputFiles;
        String optionOutput = userControl.getMovieOptionOutput();

        List<String> commandList = new ArrayList<String>();
        commandList.add(pathAVCONV);
        addOptions(commandList, optionInput);
        commandList.add("-i");
        commandList.add(pathInput);
        addOptions(commandList, optionOutput);
        commandList.add(saveFilePath);
        // With an array, exec passes each element as its own argument, so a path containing spaces
        // stays one argument.
        String[] command = commandList.toArray(new String[commandList.size()]);

        InputStream is1 = null;
        InputStream is2 = null;

        StringBuffer sb = new StringBuffer();

        Runtime runTime = Runtime.getRuntime();
        Process process = null;
        try {
            // 外部プロセスの起動
            process = runTime.exec(command);

            // 標準出力を受け取る
            is1 = process.getInputStream();
            // エラーを受け取る
            is2 = process.getErrorStream();

            StringBuffer sb1 = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();

            // Both streams are drained on their own threads while waitFor blocks, because a child
            // process that fills an unread pipe buffer can stall and never exit.
            TempExe exe1 = new TempExe(is1, sb1);
            TempExe exe2 = new TempExe(is2, sb2);

            // 終了まで待機する。
            int result = process.waitFor();
            // The exit code is only logged; a non-zero result does not change the outcome.
            sb.append("Process result : " + result);

            // スレッドが終わるまでと待機
            while (exe1.isAlive() || exe2.isAlive()) {
                // スレッドの終了を待機
                try {
                    // Polls in 1 ms steps until both readers have stopped, so the logged output is
                    // complete.
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            }
            sb.append(sb1).append(Common.EOL);
            sb.append(sb2).append(Common.EOL);

            _logger.info(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing happens after the try, so both streams are closed whether or not exec or waitFor
        // threw.
        if (is1 != null) {
            try {
                is1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (is2 != null) {
            try {
                is2.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits on runs of whitespace, so "-y  -qscale 0" adds "-y", "-qscale" and "0"; null or blank
     * options add nothing, and quotes are not interpreted, so no single argument can contain
     * spaces.
     */
    private void addOptions(List<String> commandList, String options) {
        if (options == null || options.trim().length() == 0) {
            return;
        }
        String[] tokens = options.trim().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            commandList.add(tokens[i]);
        }
    }

    /**
     * Counts lines from startLineNumber whose trimmed text starts with Frame, the same test the
     * two block walkers use to start a block, and this gives the progress dialog its total.
     */
    private int countNumberOfBlocks(int startLineNumber) {
        String line = null;

        // Frameブロックの数を数える
        int nBlocks = 0;
        // 最初は何行目からであるかは以前取得済み
        int lineNumber = startLineNumber;
        while (lineNumber < _movieConfigurations.length) {
            line = _movieConfigurations[lineNumber];
            if (line == null || !line.trim().startsWith(LABEL_FRAME)) {
                lineNumber++;
                continue;
            }

            // Frame=の時
            nBlocks++;
            lineNumber++;
        }
        return nBlocks;
    }

    /**
     * Walks the Frame blocks once and imports each block's files. For every block that imports
     * successfully it appends one line, "StepNumber <n>," followed by what
     * ModelControl.extractParticleData writes for the chosen ID, then writes the text to
     * saveFilePath. It has no cancel check and returns true in every case.
     */
    private boolean makeParticleHistory(String saveFilePath, int particleIDForHistory, int startLineNumber, StringBuffer sbError, DoubleBarMonitorDialog doubleBarMonitorDialog) {
        boolean isSuccess = true;
        StringBuffer sbParticleHistory = new StringBuffer();

        String SPACE = " ";
        String EQUAL = "=";
        String COMMA = ",";

        String line = null;
        String[] lineSplit = null;

        // Frameブロックの数を数える
        int nBlocks = countNumberOfBlocks(startLineNumber);

        // 進捗ダイアログを表示
        doubleBarMonitorDialog.init(_rm.getString("dialog.renderMovie.title.movie.processing"), nBlocks);

        boolean isFirstBlock = true;
        // For ID 7 this gives "History of 7th particle."; it reads -1 when no valid ID was
        // configured.
        sbParticleHistory.append("History of " + particleIDForHistory + "th particle." + Common.EOL);

        // 最初は何行目からであるかは以前取得済み
        int lineNumber = startLineNumber;
        while (lineNumber < _movieConfigurations.length) {
            line = _movieConfigurations[lineNumber];
            if (line == null || !line.trim().startsWith(LABEL_FRAME)) {
                lineNumber++;
                continue;
            }

            // Frame=の時
            // 連続画像の場合
            lineSplit = line.split(EQUAL);
            // A missing or non-integer count is logged here just as in makeMovie.
            int nFrames = 1;
            try {
                nFrames = Integer.parseInt(lineSplit[1].trim());
            } catch (Exception e) {
                sbError.append(lineNumber).append(":").append(line).append(Common.EOL);
            }

            lineNumber++;
            // 次の行を見て、Fileを拾う
            ArrayList<String> listFilePaths = new ArrayList<String>();
            while (lineNumber < _movieConfigurations.length) {
                line = _movieConfigurations[lineNumber];
                if (line == null || line.trim().length() == 0) {
                    break;
                }

                boolean isOK = false;
                // Only File lines are accepted in a history block; a view command here is logged
                // as an error.
                if (line.trim().startsWith(LABEL_FILE)) {
                    // Fileの場合
                    lineSplit = line.split(EQUAL);
                    if (lineSplit.length < 2 || !lineSplit[0].trim().equalsIgnoreCase(LABEL_FILE)) {
                    } else {
                        String tmpPath = lineSplit[1].trim();
                        listFilePaths.add(tmpPath);
                        isOK = true;
                    }
                }

                if (!isOK) {
                    // エラーログにでないものは、読み込みに成功したとみなす
                    sbError.append(lineNumber).append(":").append(line).append(Common.EOL);
                }
                lineNumber++;
            }

            // Fileのインポートに成功したかを表すフラグ
            boolean isSuccessImportingFiles = true;
            if (listFilePaths.size() > 0) {
                File[] tmpFiles = new File[listFilePaths.size()];
                for (int i = 0; i < listFilePaths.size(); i++) {
                    tmpFiles[i] = new File(listFilePaths.get(i));
                }

                FileImporter fileImporter = new FileImporter(tmpFiles, _viewControlListener);
                // 読み込みの終了を待ち、成功したかをみる
                isSuccessImportingFiles = ModelControl.waitImportFiles(fileImporter, doubleBarMonitorDialog);

                if (isSuccessImportingFiles) {
                    isSuccessImportingFiles = fileImporter.isSuccess();
                }

                if (isSuccessImportingFiles) {
                    String strStepNumber = FileImporter.getStepNumberFromResultFile(tmpFiles);
                    if (strStepNumber == null) {
                        // Placeholder that keeps the line's form when no step number can be read
                        // from the files.
                        strStepNumber = "#####";
                    }

                    sbParticleHistory.append("StepNumber " + strStepNumber + COMMA);
                    ModelDrawer[] modelDrawers = fileImporter.getModelDrawers();

                    // isFirstBlock is true only for the first block whose import succeeded and
                    // turns false after it.
                    ModelControl.extractParticleData(modelDrawers, particleIDForHistory, sbParticleHistory, isFirstBlock);
                    sbParticleHistory.append(Common.EOL);
                    isFirstBlock = false;
                }
                // Progress advances for every block with files, even when its import failed.
                doubleBarMonitorDialog.nextBlock();
            }
        }

        if (sbParticleHistory.length() > 0) {
            _logger.info("Save particle history to " + saveFilePath);
            // saveFilePath comes from the SaveFile entry of the Common block.
            IOUtil.writeStringToFile(saveFilePath, sbParticleHistory.toString());
        } else {
            _logger.info("Particle history is not created.");
        }

        return isSuccess;
    }

    /**
     * Left-pads with zeros to the given length, so (42, 10) gives "0000000042"; a number longer
     * than the length is returned unchanged.
     */
    private String formatInteger(int value, int length) {
        String str = Integer.toString(value);
        while (str.length() < length) {
            str = "0" + str;
        }
        return str;
    }


    /**
    * 外部プロセスの出力を読み取るスレッド
    */
    class TempExe implements Runnable {
        /**
         * The reader thread is created and started in the constructor, so a TempExe begins
         * consuming its stream as soon as it is built, and exexuteAVCONV only has to create it and
         * later poll isAlive.
         */
        Thread _thread;
        InputStream _is;
        StringBuffer _sb;
        boolean _toStop;

        // コンストラクタ
        public TempExe(InputStream is, StringBuffer sb) {
            _is = is;
            _sb = sb;
            _toStop = false;
            Thread _thThread = new Thread(this);
            _thread = _thThread;
            _thThread.start();
        }

        // スレッド本体
        public void run() {
            try {
                while (!_toStop) {
                    // Reads one byte at a time and appends each byte as one char, with no charset
                    // decoding, so multi-byte characters show up as separate chars. The loop ends
                    // at end of stream (-1) or when _toStop is seen between reads; an exception
                    // prints its trace and also ends the thread.
                    int readInt = _is.read();
                    if (readInt == -1) {
                        return;
                    }
                    _sb.append((char)readInt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // スレッドが生きているかどうかを取得する
        public boolean isAlive() {
            // Reports false when no thread was set, so a loop polling it cannot wait on a missing
            // thread.
            boolean isAlibe = false;
            if (_thread != null) {
                isAlibe = _thread.isAlive();
            }

            return isAlibe;
        }

        // スレッドを終わらせる
        public void finish() {
            // The flag is checked only between reads, so a thread blocked in read keeps waiting
            // until data or end of stream arrives.
            _toStop = true;
        }
    }
}
