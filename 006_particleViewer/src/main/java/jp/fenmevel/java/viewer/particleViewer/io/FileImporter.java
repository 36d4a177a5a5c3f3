/*
 * Turns the chosen files, including the entries of ZIP archives, into model drawers on a worker
 * thread, and exposes progress, attribute labels and the outcome to the thread that started it.
 * The constructor expands the inputs into FileEntity objects that carry derived cache-file paths.
 * run() hands control to importFilesImpl(), which picks a route from the mix of extensions and
 * passes each entity to a per-format read method. Each read method blocks in a wait loop that maps
 * its worker's 0-to-1 progress into the range held in the _progressLocal fields, so those fields
 * must be set before each wait. A volatile cancel flag is polled between files and inside every
 * wait loop, and attribute names gathered from all files go into one de-duplicated list.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fenmevel.filter.particleSurfaceExtractor.ParticleSurfaceExtractor;
import jp.fenmevel.java.geometry.geometryUtil.MergeNodes;
import jp.fenmevel.java.geometry.geometryUtil.MeshUtil;
import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.MshFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.PchFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.PcmFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.StlFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.control.UserControl;
import jp.fenmevel.java.viewer.particleViewer.control.ValueCalculationManager;
import jp.fenmevel.java.viewer.particleViewer.control.ViewControlListener;
import jp.fenmevel.java.viewer.particleViewer.model.MeshModel;
import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.model.TextureBoardModel;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.render.MeshDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleWithDisplacementDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.TextureBoardDrawer;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;
import jp.fenmevel.java.viewer.particleViewer.util.FileReadExecuter;
import jp.fenmevel.java.viewer.particleViewer.util.ParticleSurfaceExtractExecuter;
import jp.fenmevel.java.viewer.particleViewer.util.SaveCacheFileExecuter;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 複数のファイルを読む
 *
 */
public class FileImporter implements Runnable {
    /** 拡張子：種々の粒子データの拡張子 */
    public static final String EXTENSION_PAR = "par";
    /** 拡張子：種々の粒子データの拡張子 */
    public static final String EXTENSION_PCH = "pch";
    /** 拡張子：種々の粒子データの拡張子 */
    public static final String EXTENSION_PCM = "pcm";
    /** 拡張子：種々の粒子データの拡張子 */
    public static final String EXTENSION_STL = "stl";
    /** 拡張子：結果データの拡張子 */
    public static final String EXTENSION_DAU = "dau";
    /** 拡張子：入力データの拡張子 */
    public static final String EXTENSION_DAT = "dat";
    /** 拡張子：ZIP形式ファイルの拡張子 */
    public static final String EXTENSION_ZIP = "zip";
    /** 拡張子：Adventure/CAE解析結果ファイルリストの拡張子 */
    public static final String EXTENSION_LST = "lst";
    /** 拡張子：Adventure/CAE解析用メッシュファイルの拡張子 */
    public static final String EXTENSION_MSH = "msh";
    /** 拡張子：UCDバイナリファイルの拡張子 */
    public static final String EXTENSION_BIN = "bin";
    /** 拡張子：Adventure/CAE解析結果ファイルの拡張子 */
    public static final String EXTENSION_INP = "inp";
    /** 拡張子：VTKファイルの拡張子 */
    public static final String EXTENSION_VTK = "vtk";
    /** 拡張子：PVBファイルの拡張子 */
    public static final String EXTENSION_PVB = "pvb";
    /** 拡張子：ATXファイルの拡張子 */
    public static final String EXTENSION_ATX = "atx";
    /** 拡張子：BMFファイルの拡張子 */
    public static final String EXTENSION_BMF = "bmf";

    /** 読み取り時の読み取り部分が進捗全体に占める割合 */
    private static final float PROGRESS_RATIO_READING = 0.6F;
    /** 読み取り時の面抽出部分が進捗全体に占める割合 */
    private static final float PROGRESS_RATIO_EXTRACTING_SURFACE = 0.3F;
    /** 読み取り時のキャッシュファイル書き込み部分が進捗全体に占める割合 */
    private static final float PROGRESS_RATIO_SAVING_CACHE_FILE = 0.1F;
    /** 読み込み準備作業が進捗全体に占める割合 */
    private static final float PROGRESS_RATIO_PREPARING_DATA = 0.05F;

    /** 境界要素として抽出する層数 */
    public static final int NUM_LAYERS_TO_EXTRACT = 3;
    /** 粒子間距離の判定の閾値 */
    public static final Double THRESHOLD_FOR_PARTICLE_DISTANCE = 0.0001;
    /** FileReaderで粒子間距離を検出するかどうか */
    private static final boolean TO_USE_DETECT_DISTANCE = true;

    /** ロガー */
    private Logger _logger;
    /** ResourceManager */
    private ResourceManager _rm;
    /** このインスタンスのコントロールを生成したViewControler */
    private ViewControlListener _viewControlListener;
    /** 読み取るファイルのFileEntityの配列 */
    private FileEntity[] _fileEntities;
    /** 読み取るファイルの配列 */
    private File[] _filesToRead;
    /** ModelDrawerの配列 */
    private ModelDrawer[] _modelDrawers = null;
    /** 属性値名の配列 */
    private String[] _labels;
    /** 読み込みが完了したかどうか */
    private boolean _isSuccess;
    /** 読み込みがキャンセルされたかどうか */
    private volatile boolean _isCanceled;
    /** 読み込み進捗(0.0〜1.0) */
    private float _progress;
    /** 処理単位の進捗開始値 */
    private float _progressStepStart;
    /** 処理単位の進捗終了値 */
    private float _progressStepEnd;
    /** 処理単位の進捗長さ */
    private float _progressStepLength;
    /** 小処理単位の進捗開始値 */
    private float _progressLocalStart;
    /** 小処理単位の進捗終了値 */
    private float _progressLocalEnd;
    /** 進捗メッセージ(ファイル名) */
    private String _progressMessage1;
    /** 進捗メッセージ(処理) */
    private String _progressMessage2;

    /**
     * オブジェクトを生成する
     * @param files 読み取るファイルの配列
     * @param viewControlListener このインスタンスのコントロールを生成したViewControler(null可: 粒子パス計算では通知しない)
     */
    public FileImporter(File[] files, ViewControlListener viewControlListener) {
        // The level comes from Common.GLOBAL_LOG_LEVEL, so whether the many info messages below
        // appear is decided globally, not per instance.
        _logger = Logger.getLogger(this.getClass().getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

        _rm = ResourceManager.getInstance();

        // The files are kept exactly as given because, after a successful import, they are what
        // goes into the recent-file list; a ZIP is therefore recorded by its archive path, not by
        // its entries.
        _filesToRead = files;
        // Expansion runs here on the constructing thread, so every ZIP is opened and its entry
        // list is read before importFiles() starts the worker. A null or empty array leaves
        // _fileEntities null, which importFilesImpl() reports as nothing to read.
        _fileEntities = makeFileEntities(files);

        _viewControlListener = viewControlListener;

        _modelDrawers = null;
        _labels = null;

        // Both start false, and getModelDrawers() and getLabels() return null until a run succeeds
        // and publishes results.
        _isSuccess = false;
        _isCanceled = false;
    }

    /**
     * 実行する。
     * runnableインターフェースのメソッド。
     * スレッドから呼び出す場合のみに用いられ、実体はimportFilesImpl()である。
     */
    @Override
    public void run() {
        // The cancel flag is cleared before anything else, so a cancel() that arrives before the
        // worker thread reaches this point is overwritten; cancel only stops a run that is already
        // under way.
        _isCanceled = false;
        // _isSuccess stays false for the whole run and is assigned only when importFilesImpl()
        // returns, so isSuccess() polled mid-run reads false whatever the outcome will be.
        _isSuccess = false;
        _isSuccess = importFilesImpl();
    }

    /**
     * ファイル名から、読み取り処理に必要なファイルエンティティを生成する。
     * @param filePaths ファイル名の配列
     * @return ファイル名の内容をもつファイルエンティティの配列
     */
    private static FileEntity[] makeFileEntities(String[] filePaths) {
        File[] files = null;
        // A null or empty path array leaves files null, and the File[] overload then returns null
        // as well. Each path becomes a File with no existence check, so a missing file only shows
        // up later as a read failure.
        if (filePaths != null && filePaths.length > 0) {
            files = new File[filePaths.length];
            for (int i = 0; i < filePaths.length; i++) {
                files[i] = new File(filePaths[i]);
            }
        }
        // Delegating means a path naming a ZIP archive is expanded into its entries in the same
        // way as a ZIP picked directly as a File.
        return makeFileEntities(files);
    }

    /**
     * ファイルから、読み取り処理に必要なファイルエンティティを生成する。
     * ZIP形式の場合には、エントリごとのファイルエンティティを生成する。
     * @param files ファイルの配列
     * @return ファイルエンティティの配列
     */
    private static FileEntity[] makeFileEntities(File[] files) {
        FileEntity[] fileEntities = null;

        ArrayList<FileEntity> listFileEntities = new ArrayList<FileEntity>();
        // Null entries are skipped. A ZIP that cannot be opened is added as a plain entity, so the
        // import fails on it as an unsupported type.
        // Null is returned only for null or empty input; otherwise the result may be an empty
        // array.
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    // The extension test ignores case, so an archive named with an upper-case ZIP
                    // extension is expanded as well.
                    String extension = ExtensionFileFilter.getExtension(files[i].getName());
                    if (extension.equalsIgnoreCase(EXTENSION_ZIP)) {
                        // ZIPファイルの場合は、エントリーごとにファイルを追加
                        ZipFile zipFile = null;
                        try {
                            // This ZipFile is the Apache Ant implementation, whose getEntries()
                            // returns a raw Enumeration; that is why each element is cast to
                            // ZipEntry below.
                            zipFile = new ZipFile(files[i]);
                        } catch (Exception e) {
                            zipFile = null;
                        }
                        if (zipFile != null) {
                            // Entries come back in the archive's own order, and that order becomes
                            // the import order, the progress order and the drawer order for the
                            // archive's contents.
                            Enumeration zipEntries = zipFile.getEntries();
                            while (zipEntries.hasMoreElements()) {
                                ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
                                // Directory entries are skipped, so nested folders inside an
                                // archive are flattened into one list; each entity still keeps its
                                // full entry name.
                                if (!zipEntry.isDirectory()) {
                                    // Each entry gets its own cache path, hashed from the archive
                                    // path joined with the entry name, so entries with the same
                                    // name in different archives or folders do not share one cache
                                    // file.
                                    String pathCacheFile = toCacheFilePath(files[i], zipEntry); // キャッシュファイルパスの生成
                                    listFileEntities.add(new FileEntity(files[i], zipEntry, new File(pathCacheFile)));
                                }
                            }
                            try {
                                // The archive is closed once its entries are listed; the entities
                                // keep the File and ZipEntry rather than this ZipFile object, and
                                // each entity is closed separately after it has been read.
                                zipFile.close();
                            } catch(Exception e) {
                                // 何もしない
                            }
                        } else {
                            // An archive that could not be opened gets a cache path from its own
                            // file path, just like any non-ZIP file.
                            String pathCacheFile = toCacheFilePath(files[i]); // キャッシュファイルパスの生成
                            listFileEntities.add(new FileEntity(files[i], new File(pathCacheFile)));
                        }
                    } else {
                        // A non-ZIP file maps to one entity whose cache path is derived from its
                        // absolute path.
                        String pathCacheFile = toCacheFilePath(files[i]); // キャッシュファイルパスの生成
                        listFileEntities.add(new FileEntity(files[i], new File(pathCacheFile)));
                    }
                }
            }

            // Copying the list into an array keeps input order, with each archive's entries
            // standing in its place. Example: inputs a.par, b.zip holding x.dat and y.dau, and
            // c.stl give entities a.par, x.dat, y.dau, c.stl.
            fileEntities = new FileEntity[listFileEntities.size()];
            for (int i = 0; i < listFileEntities.size(); i++) {
                fileEntities[i] = listFileEntities.get(i);
            }
        }

        return fileEntities;
    }

    /**
     * キャッシュファイルのパスを生成する。
     * @param file ファイル
     * @return キャッシュファイルのパス
     */
    public static String toCacheFilePath(File file) {
        // The cache name depends on the absolute path and on the modification time, so touching or
        // rewriting the file changes the name and the old cache file is no longer looked up.
        // java.io.File.lastModified() returns 0 for a file that does not exist.
        int hashFilePath = file.getAbsolutePath().hashCode();
        long lastModified = file.lastModified();
        String extension = ExtensionFileFilter.getExtension(file.getName());
        return toCacheFilePath(hashFilePath, lastModified, extension);
    }

    /**
     * キャッシュファイルのパスを生成する。
     * @param file ZIP形式ファイル
     * @param zipEntry ZIP形式ファイルのエントリ
     * @return キャッシュファイルのパス
     */
    public static String toCacheFilePath(File file, ZipEntry zipEntry) {
        // The joined string is used only for its hash and its extension, never as a real path.
        // Example: archive /d/a.zip with entry sub/p1.par hashes "/d/a.zip" + separator +
        // "sub/p1.par", and its extension is "par".
        String tmpPath = file.getAbsolutePath() + Common.FILE_SEARATOR + zipEntry.getName();
        int hashFilePath = tmpPath.hashCode();
        // Entries have no time of their own here; the archive's modification time is used, so
        // rewriting the archive renames the cache of every entry inside it, changed or not.
        long lastModified = file.lastModified();
        String extension = ExtensionFileFilter.getExtension(tmpPath);
        return toCacheFilePath(hashFilePath, lastModified, extension);
    }

    /**
     * キャッシュファイルのパスを生成する。
     * @param hashFilePath ファイルパスの文字列のハッシュ値
     * @param lastModified 最終更新日時(ミリ秒)
     * @param extension 拡張子
     * @exclude
     */
    public static String toCacheFilePath(int hashFilePath, long lastModified, String extension) {
        // The result is the cache directory, an extension folder, then
        // "<hash>_<lastModified>.<extension>". Example: hash -12345, lastModified 1700, extension
        // "par" gives PATH_CHACHE_DIR + "par" + separator + "-12345_1700.par". A negative hash
        // keeps its minus sign in the name.
        String pathCacheFile = Common.PATH_CHACHE_DIR;
        // 拡張子別のディレクトリを指定する
        if (extension.length() > 0) {
            // The directory constant is joined to the extension with no separator added here, so
            // any separator between them has to be part of that constant. Without an extension the
            // file lands directly in the cache directory rather than in a per-extension folder.
            pathCacheFile += extension + Common.FILE_SEARATOR;
        }
        // ファイル名はファイルパスの文字列のハッシュ値、最終更新日時、拡張子で構成する
        pathCacheFile += hashFilePath +"_" + lastModified + "." + extension;

        return pathCacheFile;
    }

    //==================================================================
    /**
     * ステップ番号を推定する
     */
    //==================================================================
    public static String getStepNumberFromResultFile(File[] files) {
        String strStepNumber = null;

        // Building entities means a ZIP among the files is opened and its entries are searched
        // too; null or empty input gives null here, and the method then returns null.
        FileEntity[] fileEntities = makeFileEntities(files);
        if (fileEntities != null) {
             for (int i = 0; i < fileEntities.length; i++) {
                 FileEntity fileEntity = fileEntities[i];
                 String fileName = fileEntity.getName();
                 String extension = ExtensionFileFilter.getExtension(fileName);
                 // Only .dau, .lst and .inp names are looked at, compared without case; any other
                 // file is ignored even if its name ends in a number.
                 if (extension.equalsIgnoreCase(EXTENSION_DAU) ||
                         extension.equalsIgnoreCase(EXTENSION_LST) ||
                         extension.equalsIgnoreCase(EXTENSION_INP)) {
                     // The first candidate in entity order with a trailing number wins. Example:
                     // mesh.msh, res_0040.dau, res_0050.dau gives "40", because leading zeros are
                     // dropped during parsing.
                     strStepNumber = FileImporter.getNumberFromFileName(fileName);
                     if (strStepNumber != null) {
                         break;
                     }
                 }
             }
         }

        // null means no candidate was found or none of the candidates ended in digits.
        return strStepNumber;
    }

    /**
     * ファイル名から最後にある数値を抽出する
     * @param fileName ファイル名
     * @return ファイル名の最後にある数値
     */
    public static String getNumberFromFileName(String fileName) {
        String strNumber = null;

        // 拡張子を除く文字列を取得する
        int indexDot = fileName.lastIndexOf(".");
        // Only the last dot splits off the extension, so "run.v2_15.inp" is scanned as
        // "run.v2_15"; a name with no dot is scanned whole, and a name such as ".123" leaves
        // nothing to scan and returns null.
        String fileNameStem = fileName;
        if (indexDot >= 0) {
            fileNameStem = fileName.substring(0, indexDot);
        }
        // 文字列の最後の方から数値である場合に選択していく
        Pattern pattern = Pattern.compile("[\\d]"); // 数値のみ
        // Starting at the length marks "no digit found yet"; the range check below rejects this
        // value, so a name with no trailing digit yields null.
        int indexStartOnStepNumber = fileNameStem.length();
        // The scan walks backwards one character at a time, moving the start left over each digit
        // and stopping at the first non-digit, so only the trailing run counts. Example:
        // "step12a34" stops at 'a' and keeps "34". The pattern matches ASCII digits only.
        for (int j = fileNameStem.length() - 1; j >= 0; j--) {
            String str = fileNameStem.substring(j, j+1);
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                indexStartOnStepNumber = j;
            } else {
                break;
            }
        }
        // This passes only when at least one trailing digit was found, so the substring below is
        // never empty.
        if (indexStartOnStepNumber >= 0 && indexStartOnStepNumber < fileNameStem.length()) {
            String tmpStepNumber = fileNameStem.substring(indexStartOnStepNumber);
            try {
                // Parsing normalises the digits: "0012" becomes "12". A run too long for an int,
                // such as eleven nines, throws and gives null. A minus sign stops the scan, so
                // "t-5" gives "5" and results are never negative.
                int stepNumber = Integer.parseInt(tmpStepNumber);
                strNumber = Integer.toString(stepNumber);
            } catch (Exception e) {
                strNumber = null;
            }
        }

        return strNumber;
    }

    //==================================================================================
    /**
     * 材質IDの値を取得する
     * @exclude
     */
    //==================================================================================
    private static int[] getMaterialIDs(String[] labelsInt, int[][] valuesInt) {
        int[] array = null;
        if (array == null) {
            // The int column named "MaterialID" is tried first.
            array = Common.getMatchedIntArray(labelsInt, valuesInt, "MaterialID");
        }
        if (array == null) {
            // When the first lookup yields null, the column named "MaterialPropertyNumber" is
            // tried instead; null is returned when both lookups yield null.
            array = Common.getMatchedIntArray(labelsInt, valuesInt, "MaterialPropertyNumber");
        }
        return array;
    }

    //==================================================================================
    /**
     * 表面抽出のインスタンスを生成する
     * @param coords 座標値
     * @param labelsInt 整数値の属性値名の配列
     * @param valuesInt 整数値の属性値の配列
     * @return ParticleSurfaceExtractorのインスタンス
     */
    //==================================================================================
    private static ParticleSurfaceExtractor getParticleSurfaceExtractor(float[] coords, String[] labelsInt, int[][] valuesInt) {
        // Both overloads use the same two fixed type codes; changing them in one overload only
        // would make single-file and multi-part extraction produce normals and surface levels of
        // different forms.
        int typeOfNormals = 2;  // 法線ベクトルの型
        int typeOfSurfaceLevels = 20;   // 境界表示値の型
        ParticleSurfaceExtractor extractor =
            new ParticleSurfaceExtractor(coords, typeOfSurfaceLevels, typeOfNormals);
        return extractor;
    }

    //==================================================================================
    /**
     * 表面抽出のインスタンスを生成する。
     * 複数の座標値マッピングのインスタンスを生成する。
     * @param coordsMultiParts 座標値
     * @param labelsInt 整数値の属性値名の配列
     * @param valuesInt 整数値の属性値の配列
     * @return ParticleSurfaceExtractorのインスタンス
     */
    //==================================================================================
    private static ParticleSurfaceExtractor getParticleSurfaceExtractor(float[][] coordsMultiParts, String[] labelsInt, int[][] valuesInt) {
        // The extractor is only built here; the extraction itself runs when
        // waitExtractingSurface() hands it to an executer together with the layer count and the
        // distance.
        int typeOfNormals = 2;  // 法線ベクトルの型
        int typeOfSurfaceLevels = 20;   // 境界表示値の型
        ParticleSurfaceExtractor extractor =
            new ParticleSurfaceExtractor(coordsMultiParts, typeOfSurfaceLevels, typeOfNormals);
        // The multi-part extractor receives one coordinate array per file, and its results are
        // later taken back per file through getNormalsByteMultiParts() and
        // getSurfaceLevelsByteMultiParts().
        return extractor;
    }

    //==================================================================
    /**
     * 全てのModelDrawerがUCDバイナリファイルから読み込まれたものかどうかを判定する
     */
    //==================================================================
    public static boolean isMultiPart(ModelDrawer[] modelDrawers) {
        boolean flgMultiPart = false;
        // A null or empty array gives false.
        if (modelDrawers != null && modelDrawers.length > 0) {
            int nModels = modelDrawers.length;
            int countUCDBinaryFile = 0;
            for (int i = 0; i < nModels; i++) {
                // The decision rests only on the extension of each model's file path, compared
                // without case; every drawer is visited even after a non-.bin path has already
                // settled the answer.
                String filePath = modelDrawers[i].getModel().getFilePath();
                File file = new File(filePath);
                String extension = ExtensionFileFilter.getExtension(file.getName());
                if (extension.equalsIgnoreCase(EXTENSION_BIN)) {
                    countUCDBinaryFile++;
                }
            }
            // True only when every drawer came from a .bin path. Example: three drawers with two
            // .bin paths give false.
            if (countUCDBinaryFile == nModels) {
                flgMultiPart = true;
            }
        }

        return flgMultiPart;
    }

    //==================================================================
    /**
     * ファイルを読む。
     * 自身のインスタンスにおけるスレッドを実行する。
     * @return 実行したスレッド
     */
    //==================================================================
    public Thread importFiles() {
        // Each call starts a new thread on this same instance and returns at once. The returned
        // thread can be joined before reading getModelDrawers(), getLabels() and isSuccess(),
        // which are written only at the end of the run.
        Thread thread = new Thread(this);
        thread.start();
        return thread;
    }

    //==================================================================
    /**
     * ファイルを読み、ModelDrawerの配列を生成する。
     * 実際に処理を行うメソッドである。
     */
    //==================================================================
    private boolean importFilesImpl() {
        // Any failing branch sets this false; it decides whether drawers and labels are published,
        // whether the recent-file list is updated and whether an error dialog is shown.
        boolean isSuccess = true;

        // Null comes only from a null or empty file list. A list of nulls or of empty ZIPs
        // gives an empty array instead.
        if (_fileEntities == null) {
            _logger.info("No files to read!!!");
            isSuccess = false;
            // Returning here skips the final setProgress(1.0F), the error dialog and the
            // recent-file update, so progress keeps its earlier value.
            return isSuccess;
        }

        // ログを出力する
        StringBuffer sb = new StringBuffer();
        int nFiles = _fileEntities.length;
        String[] extensions = new String[nFiles];
        sb.setLength(0);
        sb.append("List of files to import");
        for (int i = 0; i < nFiles; i++) {
            // Extensions are derived once per entity and reused both for counting and for choosing
            // the read method.
            extensions[i] = ExtensionFileFilter.getExtension(_fileEntities[i].getName());
            sb.append(Common.EOL);
            sb.append(i).append("th file");
            sb.append(_fileEntities[i].getPath());
        }
        _logger.info(sb.toString());

        // Progress restarts at zero for every run on this instance.
        setProgress(0.0F);

        //==============================================================
        // ファイルの数を数える
        //==============================================================
        int countInputFile = 0;
        int countResultFile = 0;
        int countUCDBinaryFile = 0; // UCDバイナリファイル(*.bin)　の数
        FileEntity fileEntityInput = null;
        FileEntity fileEntityResult = null;
        // Only .dau, .dat and .bin are counted, and these counts alone choose the route. With
        // several .dau files fileEntityResult ends on the last one, but it is used only on the
        // route where exactly one exists.
        for (int i = 0; i < nFiles; i++) {
            if (extensions[i].equalsIgnoreCase(EXTENSION_DAU)) {
                countResultFile++;
                fileEntityResult = _fileEntities[i];
            } else if (extensions[i].equalsIgnoreCase(EXTENSION_DAT)) {
                countInputFile++;
                fileEntityInput = _fileEntities[i];
            } else if (extensions[i].equalsIgnoreCase(EXTENSION_BIN)) {
                countUCDBinaryFile++;
            }
        }

        //==============================================================
        // ファイルを読む
        //==============================================================
        ModelDrawer[] drawers = null;
        ArrayList<String> listLabels = new ArrayList<String>();
        // Route examples: a.dat with a.dau, in either order, becomes one displacement drawer;
        // a.dat, a.dau and b.par are read one by one; p1.bin and p2.bin are read jointly; p1.bin
        // with x.par are read one by one, so the .bin is read on its own.
        if (nFiles == 2 && countInputFile == 1 && countResultFile == 1) {
            // 総ファイル数は２であり、入力ファイルと結果ファイルが一つずつの場合
            // inputFiles=InputFile(.dat), resultFiles=ResultFile(.dau)
            drawers = new ModelDrawer[1]; // 一つにまとめる
            // Both files end up in one drawer; on failure the array keeps a null slot, but because
            // isSuccess is false it is never published.
            ParticleWithDisplacementDrawer drawer = readResultFileWithInputFile(fileEntityResult, fileEntityInput, listLabels);
            if (drawer != null) {
                drawers[0] = drawer;
            } else {
                isSuccess = false;
            }
        } else if (nFiles == 0) {
            // an empty ZIP gives no entities: the import fails and is reported
            isSuccess = false;
        } else if (nFiles != countUCDBinaryFile) {
            // The index lives outside the loop so that the failure log after the loop can name the
            // entity at which the loop stopped.
            int fileIndex = 0;
            // 全てがUCDバイナリファイルではない場合

            // 読み込む
            drawers = new ModelDrawer[nFiles];
            for (fileIndex = 0; fileIndex < nFiles; fileIndex++) {
                // Cancel is checked before each file; a cancel during a read is handled by the
                // wait loops, and the read method then returns null, which also ends this loop
                // with failure.
                if (_isCanceled) {
                    // 途中でキャンセルされた
                    isSuccess = false;
                    break;
                }

                _logger.info("Start to read : " + _fileEntities[fileIndex].getPath());

                //---------------------------------------------------------
                // 進捗設定
                //---------------------------------------------------------
                _progressMessage1 = _fileEntities[fileIndex].getName();
                _progressMessage2 = _rm.getString("Reading file...");
                // Each entity gets an equal share of the first 95 percent. Example: with 4 files,
                // index 1 runs from 0.2375 to 0.475, a length of 0.2375. The last 5 percent is
                // covered only by the setProgress(1.0F) after all files.
                _progressStepStart = 1.0F * fileIndex /nFiles * 0.95F;
                _progressStepEnd = 1.0F * (fileIndex+1) /nFiles * 0.95F;
                _progressStepLength = _progressStepEnd - _progressStepStart;
                // The local range defaults to the whole share. Methods with one wait, such as the
                // PCH, PCM, STL, PVB, INP, MSH, ATX and BMF readers, use it as is; methods with
                // extraction and cache phases narrow it before each wait.
                _progressLocalStart = _progressStepStart;
                _progressLocalEnd = _progressStepEnd;

                //---------------------------------------------------------
                // 読み込みの実行
                //---------------------------------------------------------
                drawers[fileIndex] = null;
                // Every branch follows one pattern: call the reader for the format, store the
                // drawer, or mark failure and break. The first file that fails ends the whole
                // import, and later files are not read.
                if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_PAR)) {
                    ParticleDrawer tmpDrawer = readPARFile(_fileEntities[fileIndex]);
                    if (tmpDrawer != null) {
                        drawers[fileIndex] = tmpDrawer;
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_PCH)) {
                    MeshDrawer tmpDrawer = readPCHFile(_fileEntities[fileIndex]);
                    if (tmpDrawer != null) {
                        drawers[fileIndex] = tmpDrawer;
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_PCM)) {
                    MeshDrawer tmpDrawer = readPCMFile(_fileEntities[fileIndex], listLabels);
                    if (tmpDrawer != null) {
                        drawers[fileIndex] = tmpDrawer;
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_STL)) {
                    MeshDrawer tmpDrawer = readSTLFile(_fileEntities[fileIndex]);
                    if (tmpDrawer != null) {
                        drawers[fileIndex] = tmpDrawer;
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_DAU)) {
                    // A .dau file outside the two-file pairing is read as plain particles, with no
                    // displacement attributes.
                    ParticleModel tmpModel = readResultFile(_fileEntities[fileIndex], EXTENSION_DAU, listLabels);
                    if (tmpModel != null) {
                        drawers[fileIndex] = new ParticleDrawer(tmpModel);
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_DAT)) {
                    // A .dat file outside the pairing is read as plain particles with its input
                    // properties.
                    ParticleModel tmpModel = readInputFile(_fileEntities[fileIndex], EXTENSION_DAT, listLabels);
                    if (tmpModel != null) {
                        drawers[fileIndex] = new ParticleDrawer(tmpModel);
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_BIN)) {
                    // A .bin mixed with other formats goes through the single-file wrapper, so its
                    // surface extraction covers that part alone, not all .bin parts together.
                    ParticleDrawer tmpDrawer = readUCDBinaryFile(_fileEntities[fileIndex], listLabels);
                    if (tmpDrawer != null) {
                        drawers[fileIndex] = tmpDrawer;
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_LST)) {
                    // A .lst file names a mesh file and variable files; the read method splits
                    // this file's progress share among them.
                    MeshDrawer tmpDrawer = readAdventureAnalysisResult(_fileEntities[fileIndex], listLabels);
                    if (tmpDrawer != null) {
                        drawers[fileIndex] = tmpDrawer;
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_INP)) {
                    // An .inp file is read as a mesh with its int and float attributes.
                    MeshDrawer tmpDrawer = readAdventureAnalysisResult_INP(_fileEntities[fileIndex], listLabels);
                    if (tmpDrawer != null) {
                        drawers[fileIndex] = tmpDrawer;
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_VTK)) {
                    // A .vtk file is always surface-extracted after reading, inside its read
                    // method.
                    ParticleDrawer tmpDrawer = readVTKFile(_fileEntities[fileIndex], listLabels);
                    if (tmpDrawer != null) {
                        drawers[fileIndex] = tmpDrawer;
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_PVB)) {
                    // A .pvb file takes normals, surface levels and distance straight from its
                    // reader, with no extraction.
                    ParticleDrawer tmpDrawer = readPVBFile(_fileEntities[fileIndex], listLabels);
                    if (tmpDrawer != null) {
                        drawers[fileIndex] = tmpDrawer;
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_MSH)) {
                    // The MSH reader returns a model, not a drawer, so it is wrapped here;
                    // readAdventureAnalysisResult() reuses the same method to build its mesh.
                    MeshModel tmpModel = readMSHFile(_fileEntities[fileIndex], listLabels);
                    if (tmpModel != null) {
                        drawers[fileIndex] = new MeshDrawer(tmpModel);
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_ATX)) {
                    // The ATX reader also returns a mesh model that is wrapped here.
                    MeshModel tmpModel = readATXFile(_fileEntities[fileIndex], listLabels);
                    if (tmpModel != null) {
                        drawers[fileIndex] = new MeshDrawer(tmpModel);
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else if (extensions[fileIndex].equalsIgnoreCase(EXTENSION_BMF)) {
                    // A .bmf file yields a texture-board model, the only branch that produces a
                    // TextureBoardDrawer.
                    TextureBoardModel tmpModel = readBMFFile(_fileEntities[fileIndex], listLabels);
                    if (tmpModel != null) {
                        drawers[fileIndex] = new TextureBoardDrawer(tmpModel);
                    } else {
                        // 読み込みが途中で失敗した
                        isSuccess = false;
                        break;
                    }

                } else {
                    // 対応していない拡張子である
                    isSuccess = false;
                    // Any other extension, including a ZIP that could not be opened, fails the
                    // whole import.
                    break;
                }

                // ファイルを閉じる
                try {
                    // Closing is reached only after a successful read, because every failure
                    // breaks out before this point; a close failure is logged and does not fail
                    // the import.
                    _fileEntities[fileIndex].close();
                } catch (Exception e) {
                    _logger.info("Faild to close file : " + _fileEntities[fileIndex].getPath());
                }
            }
            if (!isSuccess) {
                // Since every failure path breaks, fileIndex still names the entity being read or,
                // after a cancel at the top of the loop, the next entity to be read.
                _logger.info("Error occured in reading " + _fileEntities[fileIndex].getPath());
            }

        } else {
            //==========================================================================
            // 複数のUCDバイナリファイルの場合
            //==========================================================================

            //---------------------------------------------------------
            // 進捗設定
            //---------------------------------------------------------
            _progressMessage1 = _fileEntities[0].getName();
            // On the joint .bin route the first entity's name stays as message one for the whole
            // read.
            _progressMessage2 = _rm.getString("Reading file...");
            // The whole 0 to 0.95 range is given to the joint read as a single share;
            // readUCDBinaryFiles() divides it per file.
            _progressStepStart = 0.0F;
            _progressStepEnd   = 0.95F;
            _progressStepLength = _progressStepEnd - _progressStepStart;
            _progressLocalStart = _progressStepStart;
            _progressLocalEnd   = _progressStepEnd;
            // 複数のUCDバイナリファイルを読み込む
            drawers = readUCDBinaryFiles(_fileEntities, listLabels);
            if (drawers == null) {
                isSuccess = false;
            }
        }

        // 進捗設定
        setProgress(1.0F);

        // Progress has just been set to 1.0 whether the import succeeded, failed or was canceled.
        if (isSuccess) {
            // Drawers are published only on success; a failed run leaves _modelDrawers as it was,
            // which is null for a fresh instance.
            _modelDrawers = drawers;

            String[] tmpLabels = null;
            // With advanced functions on and a listener present, the formula settings are
            // refreshed for the new drawers, and the names returned replace the collected labels.
            // With a null listener this step is skipped.
            if (MainControl.getEnabledAdvanceFunctions() && _viewControlListener != null) {
                ValueCalculationManager valueCalculationManager = _viewControlListener.getValueCalculationManager();

                // 数式の設定を更新し、数式が適用されている属性値名を取得する
                MainControl.updatelueCalculationManager(_modelDrawers, valueCalculationManager);
                tmpLabels = MainControl.getVariableNamesApplyingValueCalculationManager(_modelDrawers, valueCalculationManager);
            }

            // Without formula names, the collected list is copied in first-seen order; if nothing
            // was collected, _labels keeps its previous value.
            if (tmpLabels != null) {
                _labels = tmpLabels;
            } else if (listLabels.size() > 0) {
                _labels = new String[listLabels.size()];
                for (int i = 0; i < listLabels.size(); i++) {
                    _labels[i] = listLabels.get(i);
                }
            }

            // 最新のファイルリストに追加する
            UserControl userControl = UserControl.getInstance();
            // Every non-null file as given is added to the recent list in input order, so an
            // archive appears there rather than its entries.
            if (_filesToRead != null) {
                for (int i = 0; i < _filesToRead.length; i++) {
                    if (_filesToRead[i] != null) {
                        userControl.addRecentFilePath(_filesToRead[i].getAbsolutePath());
                    }
                }
                if (_viewControlListener != null) {
                    // The listener is told once, after all paths have been added.
                    _viewControlListener.updateRecentFileList();
                }
            }

            _logger.info("Finish importing files.");

        } else {
            // A cancel is only logged, while a failure also builds an error dialog.
            if (_isCanceled) {
                _logger.info("Importing files was canceled.");

            } else {
                _logger.info("Failed to import files.");

                // エラーメッセージを表示する
                String message = _rm.getString("error.importFiles.message");
                // The message lists the path of every entity, not only the one that failed, so the
                // user sees the whole batch.
                String title = _rm.getString("error.importFiles.title");
                for (int i = 0; i < nFiles; i++) {
                    message += Common.EOL + _fileEntities[i].getPath();
                }
                // Without a listener the failure is only logged.
                if (_viewControlListener != null) {
                    _viewControlListener.showErrorMessageDialog(message, title);
                }
            }
        }

        // The value is returned to run(), which stores it in _isSuccess.
        return isSuccess;
    }

    //==================================================================
    /**
     * 読み取ったModelDrawerの配列を返す。
     */
    //==================================================================
    public ModelDrawer[] getModelDrawers(){
        // null until a run succeeds; on the per-file route the order matches the entity order, and
        // on the pairing route the array has one element.
        return _modelDrawers;
    }

    //==================================================================
    /**
     * 読み取りをキャンセルする
     */
    //==================================================================
    public void cancel(){
        _logger.info("Importing files is canceled.");
        // Only the volatile flag is set here; the worker sees it at the top of the file loop or in
        // a wait loop, which then asks its reader or executer to stop.
        _isCanceled = true;
    }

    //==================================================================
    /**
     * ファイル読み取りが完了したかどうかを示す。
     */
    //==================================================================
    public boolean isSuccess(){
        // Reads false for the whole run, and becomes true only after a successful
        // importFilesImpl().
        return _isSuccess;
    }

    //==================================================================================
    /**
     * 読み取りファイルの属性値名一覧を返す。
     * @return 属性値名の配列
     */
    //==================================================================================
    public String[] getLabels() {
        // null until a successful run that collected at least one name or got formula names.
        return _labels;
    }

    //==================================================================
    /**
     * 読み取りの進捗を返す。
     * @return 進捗(0.0〜1.0)
     */
    //==================================================================
    public float getProgress() {
        // Polled from another thread; the wait loops keep it inside the current local range, and
        // it jumps to 1.0 at the end of each run.
        return _progress;
    }

    //==================================================================
    /**
     * 進捗用メッセージ１を返す。
     */
    //==================================================================
    public String getProgressMessage1(){
        // Holds the entity name being read, or the full path on the DAT/DAU pairing route.
        return _progressMessage1;
    }

    //==================================================================
    /**
     * 進捗用メッセージ２を返す。
     */
    //==================================================================
    public String getProgressMessage2(){
        // Switches from the "Reading file..." resource text to "Processing data..." when surface
        // extraction starts.
        return _progressMessage2;
    }

    //==================================================================================
    /**
     * 進捗を設定する。
     */
    //==================================================================================
    private void setProgress(float progress) {
        // Every progress change passes through this one method.
        _progress = progress;
    }

    //==================================================================
    /**
     * 読み取りの終了を待つ。
     * キャンセルされた場合はFileReaderで設定されたキャンセルを実行する。
     * @param reader 処理終了を監視したいFileReader
     */
    //==================================================================
    private void waitReading(AcceptableFileReader reader){
        // The executer drives the reader; this loop blocks the import thread until the executer
        // stops being alive or a cancel is seen.
        FileReadExecuter executer = new FileReadExecuter(reader);
        while(executer.isAlive()){
            if(!_isCanceled){
                // 読み取りの進捗が更新される
                float tmpProgress = reader.getProgress();
                // The reader's own progress is mapped linearly into the local range. Example:
                // range 0.2375 to 0.38 with reader progress 0.5 gives 0.30875.
                setProgress(_progressLocalStart + tmpProgress * (_progressLocalEnd - _progressLocalStart));
                try{
                    // The 1 ms pause keeps the loop from spinning while still refreshing progress
                    // often.
                    Thread.sleep(1);
                }catch(Exception ex){
                    // An interrupt is printed and polling simply continues; it does not end the
                    // wait.
                    ex.printStackTrace();
                }
            }else{
                // On cancel the reader is asked to stop and the method returns at once without
                // waiting for the executer to finish; callers check _isCanceled and discard the
                // reader's results.
                reader.cancel();
                break;
            }
        }
    }

    //==================================================================
    /**
     * キャッシュファイル保存の終了を待つ。
     * キャンセルされた場合はFileReaderで設定されたキャンセルを実行する。
     * @param reader 処理終了を監視したいFileReader
     */
    //==================================================================
    private void waitSavingCacheFile(AcceptableFileReader reader){
        // Same loop shape as waitReading(), but the executer writes the cache file from the values
        // already set on the reader, so setParticleDistance(), setNormals() and setSurfaceLevels()
        // must come first.
        SaveCacheFileExecuter executer = new SaveCacheFileExecuter(reader);
        while(executer.isAlive()){
            if(!_isCanceled){
                // 読み取りの進捗が更新される
                float tmpProgress = reader.getProgress();
                // Saving progress is read through the reader's getProgress(), the same getter used
                // while reading.
                setProgress(_progressLocalStart + tmpProgress * (_progressLocalEnd - _progressLocalStart));
                try{
                    Thread.sleep(1);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }else{
                reader.cancel();
                break;
            }
        }
    }

    //==================================================================
    /**
     * 表面抽出の終了を待つ。
     * キャンセルされた場合はParticleSurfaceExtractorで設定されたキャンセルを実行する。
     * @param extractor 処理終了を監視したいParticleSurfaceExtractor
     * @param nLayers 抽出する境界要素の層数
     */
    //==================================================================
    private void waitExtractingSurface(ParticleSurfaceExtractor extractor, int nLayers, float distance, boolean toUseDistance){
        // The distance and flag are passed through unchanged; when the flag is false, callers read
        // the distance the extractor settled on through getDistance() afterwards.
        ParticleSurfaceExtractExecuter executer = new ParticleSurfaceExtractExecuter(extractor, nLayers, distance, toUseDistance);
        while(executer.isAlive()){
            if(!_isCanceled){
                // 処理の進捗を更新する
                float tmpProgress = executer.getProgress();
                // Here progress comes from the executer, not from the extractor.
                setProgress(_progressLocalStart + tmpProgress * (_progressLocalEnd - _progressLocalStart));
                try{
                    Thread.sleep(1);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }else{
                // Cancel goes to the executer, which owns the running extraction.
                executer.cancel();
                break;
            }
        }
    }

    //==================================================================
    /**
     * PCHファイルの読み込みを行い、ModelDrawerを生成する。
     */
    //==================================================================
    private MeshDrawer readPCHFile(FileEntity fileEntity) {

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        PchFileReader reader = new PchFileReader(fileEntity);
        // A single wait, so the read uses the whole share set by importFilesImpl().
        waitReading(reader);

        boolean isSuccess = reader.isSuccess();

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        MeshDrawer drawer = null;
        // A cancel that arrives while reading makes this method return null even if the reader
        // itself finished successfully.
        if(isSuccess && !_isCanceled){
            float[] coords = reader.getCoords();
            int[] connectivity = reader.getConnectivity();

            // The fixed element type code is shared by the PCH, PCM and STL paths and is passed
            // both to MeshUtil and to setGeometry().
            int elementType = 10;
            // Coordinates hold three floats per node; for example, 36 floats give 12 nodes.
            int nNodes = coords.length / 3;
            MeshUtil meshUtil = new MeshUtil(elementType, nNodes, coords, connectivity);
            // Only edges are extracted; the reader's connectivity is used directly as the surface,
            // unlike readMSHFile(), which first extracts a surface from volume elements.
            meshUtil.extractEdgesFromSurfaceMesh();

            // 面、稜線に関する情報を取得
            int[] connectivityEdges = meshUtil.getConnectivityOfSurfaceEdges();
            int[] connectivityMainEdges = meshUtil.getConnectivityOfMainEdges();
            byte[] normals = meshUtil.getNormalsOfSurfaceElements();
            byte[] normalsEdges = meshUtil.getNormalsOfSurfaceEdges();
            byte[] normalsMainEdges = meshUtil.getNormalsOfMainEdges();
            int[] mapSurfaceFaceToGlobalElement = meshUtil.getMapSurfaceFaceToGlobalElement();
            int[][] mapGlobalNodeToGlobalElement = meshUtil.getMapGlobalNodeToGlobalElement();
            int[][] neighborElementIDs = meshUtil.getNeighborElementIDs();
            int[][] neighborSurfaceElementIDs = meshUtil.getNeighborSurfaceElementIDs();

            MeshModel model = new MeshModel();
            model.setFilePath(fileEntity.getPath());
            model.setCoords(coords);
            // The second slot is null and the connectivity sits in the third: readMSHFile() passes
            // volume connectivity and then surface connectivity in these slots, and here there is
            // only a surface.
            model.setGeometry(elementType, null, connectivity, normals, connectivityEdges, normalsEdges, connectivityMainEdges, normalsMainEdges,
                    mapSurfaceFaceToGlobalElement, mapGlobalNodeToGlobalElement, neighborElementIDs,
                    neighborSurfaceElementIDs);

            // ModelDrawer生成
            drawer = new MeshDrawer(model);
        }

        return drawer;
    }

    //==================================================================
    /**
     * PCMファイルの読み込みを行い、ModelDrawerを生成する。
     */
    //==================================================================
    private MeshDrawer readPCMFile(FileEntity fileEntity, ArrayList<String> listLabels) {

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        PcmFileReader reader = new PcmFileReader(fileEntity);
        // Same single-wait read as the PCH path, using the whole share.
        waitReading(reader);

        boolean isSuccess = reader.isSuccess();

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        MeshDrawer drawer = null;
        if(isSuccess && !_isCanceled){
            float[] coords = reader.getCoords();
            int[] connectivity = reader.getConnectivity();
            // The reader's volume IDs become the only attribute of the mesh.
            int[] volumeID = reader.getVolumeID();

            int elementType = 10;
            int nNodes = coords.length / 3;
            MeshUtil meshUtil = new MeshUtil(elementType, nNodes, coords, connectivity);
            meshUtil.extractEdgesFromSurfaceMesh();

            // 面、稜線に関する情報を取得
            int[] connectivityEdges = meshUtil.getConnectivityOfSurfaceEdges();
            int[] connectivityMainEdges = meshUtil.getConnectivityOfMainEdges();
            byte[] normals = meshUtil.getNormalsOfSurfaceElements();
            byte[] normalsEdges = meshUtil.getNormalsOfSurfaceEdges();
            byte[] normalsMainEdges = meshUtil.getNormalsOfMainEdges();
            int[] mapSurfaceFaceToGlobalElement = meshUtil.getMapSurfaceFaceToGlobalElement();
            int[][] mapGlobalNodeToGlobalElement = meshUtil.getMapGlobalNodeToGlobalElement();
            int[][] neighborElementIDs = meshUtil.getNeighborElementIDs();
            int[][] neighborSurfaceElementIDs = meshUtil.getNeighborSurfaceElementIDs();

            MeshModel model = new MeshModel();
            model.setFilePath(fileEntity.getPath());
            model.setCoords(coords);
            model.setGeometry(elementType, null, connectivity, normals, connectivityEdges, normalsEdges, connectivityMainEdges, normalsMainEdges,
                    mapSurfaceFaceToGlobalElement, mapGlobalNodeToGlobalElement, neighborElementIDs,
                    neighborSurfaceElementIDs);

            // 属性値の設定
            int[][] valuesInt = { volumeID };
            // A single int column named "VolumeID"; the same label array is passed again as the
            // full label list because there are no float columns.
            String[] columnLabelsInt = { "VolumeID" };
            // The cast selects the overload that takes float[][] when passing null for the float
            // values.
            model.setValues(valuesInt, columnLabelsInt, (float[][])null, null, columnLabelsInt);

            // listLabelsに属性値を追加
            if (listLabels != null && columnLabelsInt != null) {
                for (int i = 0; i < columnLabelsInt.length; i++) {
                    // De-duplication keeps first-seen order across files, so importing two PCM
                    // files adds "VolumeID" once.
                    if (!listLabels.contains(columnLabelsInt[i])) {
                        listLabels.add(columnLabelsInt[i]);
                    }
                }
            }

            // ModelDrawer生成
            drawer = new MeshDrawer(model);
        }

        return drawer;
    }

    //==================================================================
    /**
     * STLファイルの読み込みを行い、ModelDrawerを生成する。
     */
    //==================================================================
    private MeshDrawer readSTLFile(FileEntity fileEntity) {

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        StlFileReader reader = new StlFileReader(fileEntity);
        // Same single-wait read, using the whole share.
        waitReading(reader);

        boolean isSuccess = reader.isSuccess();

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        MeshDrawer drawer = null;
        if(isSuccess && !_isCanceled){
            float[] coordsRaw = reader.getCoords();
            int[] connectivityRaw = reader.getConnectivity();

            // 節点の重複を整理する
            boolean toReuseConnectivity = true;
            // The true flag is passed on to MergeNodes unchanged.
            MergeNodes mergeNodes = new MergeNodes(coordsRaw, connectivityRaw, toReuseConnectivity);
            // An STL file stores each triangle with its own corner coordinates, so merging makes
            // triangles that share a corner refer to one node index before MeshUtil builds edges
            // and neighbour maps.
            mergeNodes.mergeNodes();
            float[] coords = mergeNodes.getMergedCoords();
            int[] connectivity = mergeNodes.getMergedConnectivity();

            int elementType = 10;
            // The node count is taken from the merged coordinates, not the raw ones, to match the
            // merged connectivity.
            int nNodes = coords.length / 3;
            MeshUtil meshUtil = new MeshUtil(elementType, nNodes, coords, connectivity);
            meshUtil.extractEdgesFromSurfaceMesh();

            // 面、稜線に関する情報を取得
            int[] connectivityEdges = meshUtil.getConnectivityOfSurfaceEdges();
            int[] connectivityMainEdges = meshUtil.getConnectivityOfMainEdges();
            byte[] normals = meshUtil.getNormalsOfSurfaceElements();
            byte[] normalsEdges = meshUtil.getNormalsOfSurfaceEdges();
            byte[] normalsMainEdges = meshUtil.getNormalsOfMainEdges();
            int[] mapSurfaceFaceToGlobalElement = meshUtil.getMapSurfaceFaceToGlobalElement();
            int[][] mapGlobalNodeToGlobalElement = meshUtil.getMapGlobalNodeToGlobalElement();
            int[][] neighborElementIDs = meshUtil.getNeighborElementIDs();
            int[][] neighborSurfaceElementIDs = meshUtil.getNeighborSurfaceElementIDs();

            MeshModel model = new MeshModel();
            model.setFilePath(fileEntity.getPath());
            model.setCoords(coords);
            model.setGeometry(elementType, null, connectivity, normals, connectivityEdges, normalsEdges, connectivityMainEdges, normalsMainEdges,
                    mapSurfaceFaceToGlobalElement, mapGlobalNodeToGlobalElement, neighborElementIDs,
                    neighborSurfaceElementIDs);

            // ModelDrawer生成
            drawer = new MeshDrawer(model);
        }

        return drawer;
    }

    //==================================================================
    /**
     * PARファイルの読み込みを行い、ModelDrawerを生成する。
     */
    //==================================================================
    private ParticleDrawer readPARFile(FileEntity fileEntity) {

        //---------------------------------------------------------
        // 読み取りの進捗設定
        //---------------------------------------------------------
        PARFileReader reader = new PARFileReader(fileEntity);
        // The cache check comes before reading because it decides the progress split: without a
        // cache the read gets the first 60 percent of the share, leaving room for extraction and
        // saving; with a cache it keeps the whole share.
        boolean exitstCacheFile = reader.exitstCacheFile();
        if (!exitstCacheFile) {
            _progressLocalStart = _progressStepStart;
            // Example: share 0.2375 to 0.475 with no cache gives a reading range of 0.2375 to
            // 0.38.
            _progressLocalEnd   = _progressLocalStart + PROGRESS_RATIO_READING * _progressStepLength;
        }

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        waitReading(reader);
        
        // The read result is checked together with the cancel flag below.
        boolean isSuccess = reader.isSuccess();

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        ParticleDrawer drawer = null;
        if(isSuccess && !_isCanceled){
            float[] coords = reader.getCoords();
            byte[] normals = reader.getNormals();
            byte[] surfaceLevels = reader.getSurfaceLevels();
            float particleDistance = reader.getParticleDistance();

            // If either array is missing, both are recomputed by surface extraction and then saved
            // to the cache.
            if(normals==null || surfaceLevels==null){
                // 法線ベクトルか境界表示値がない場合は表面抽出を行い、結果をキャッシュファイルに保存する
                boolean toUseDistance = false;  // 汎用設定の粒子間距離を用いるかどうか
                // When the user setting is on, its distance is handed to the extractor and kept;
                // otherwise the distance the extractor settles on replaces the reader's value
                // afterwards.
                if (UserControl.getInstance().isDefaultParticleDistanceEnabled()) {
                    // 汎用設定から粒子間距離を取得する
                    float defaultParticleDistance = UserControl.getInstance().getDefaultParticleDistance();
                    particleDistance = defaultParticleDistance;
                    toUseDistance = true;
                }
                // 表面抽出
                _progressLocalStart = _progressStepStart + PROGRESS_RATIO_READING * _progressStepLength;
                _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_EXTRACTING_SURFACE * _progressStepLength;
                // 表面抽出の進捗設定
                _logger.info("start extracting surface.");

                _progressMessage2 = _rm.getString("Processing data...");
                // Only coordinates are given; PAR data carries no attribute columns on this path.
                ParticleSurfaceExtractor extractor = getParticleSurfaceExtractor(coords, null, null);
                waitExtractingSurface(extractor, NUM_LAYERS_TO_EXTRACT, particleDistance, toUseDistance);
                if (!toUseDistance) {
                    // With the setting off, the extractor's distance is used, whatever the reader
                    // reported.
                    particleDistance = extractor.getDistance();
                }

                // 表面データを取得
                _progressLocalStart = _progressStepStart;
                // Saving covers the last 10 percent; in the example, 0.45125 to 0.475.
                _progressLocalStart += (PROGRESS_RATIO_READING + PROGRESS_RATIO_EXTRACTING_SURFACE) * _progressStepLength;
                _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_SAVING_CACHE_FILE * _progressStepLength;
                // 表面抽出結果をキャッシュファイルに保存
                normals = extractor.getNormalsByte();
                surfaceLevels = extractor.getSurfaceLevelsByte();

                // The results are stored on the reader before saving, so the cache file written
                // next carries the distance, normals and surface levels.
                reader.setParticleDistance(particleDistance);
                reader.setNormals(normals);
                reader.setSurfaceLevels(surfaceLevels);
                // Saving runs inside the same share, so progress ends at the share's end before
                // the next file starts.
                waitSavingCacheFile(reader);
            }

            // ModelDrawer生成
            ParticleModel model = new ParticleModel();
            // The model gets either the values read from the cache or the freshly extracted ones.
            model.setFilePath(fileEntity.getPath());
            model.setCoords(coords);
            model.setNormals(normals);
            model.setSurfaceLevels(surfaceLevels);
            model.setParticleDistance(particleDistance);
            drawer = new ParticleDrawer(model);
        }

        return drawer;
    }

    //==================================================================
    //==================================================================
    // 入力データの読み取り
    //==================================================================
    //==================================================================
    private ParticleModel readInputFile(FileEntity fileEntity, String extension, ArrayList<String> listLabels) {
        boolean isSuccess = true;

        //---------------------------------------------------------
        // 読み取りの設定
        //---------------------------------------------------------
        InputFileReader reader = new InputFileReader(fileEntity);
        // Properties are loaded only when the extension is "dat"; the path comes from the user
        // settings.
        if (extension != null && extension.equalsIgnoreCase(EXTENSION_DAT)) {
            // プロパティにAdventure/CAE入力ファイル(.dat)用を指定する
            String propertiesFilePath = UserControl.getInstance().getDATPropertiesFilePath();
            // If loading fails, a dialog naming the data file is shown, reading is skipped and
            // null is returned; the cache check and error-message logging below still run.
            boolean flgLoadProperties = reader.loadProperties(new File(propertiesFilePath));
            // The dialog appears only when a listener exists; either way the import then fails at
            // this file.
            if (!flgLoadProperties) {
                // エラーメッセージを表示する
                isSuccess = false;
                String message = _rm.getString("error.loadProperties.message") + Common.EOL + fileEntity.getPath();
                String title = _rm.getString("error.loadProperties.title");
                if (_viewControlListener != null) {
                    _viewControlListener.showErrorMessageDialog(message, title);
                }
            }
        }

        //---------------------------------------------------------
        // 読み取りの進捗設定
        //---------------------------------------------------------
        boolean exitstCacheFile = reader.exitstCacheFile();
        // Same progress split as the PAR path: 60 percent for reading when no cache exists,
        // otherwise the whole share.
        if (!exitstCacheFile) {
            _progressLocalStart = _progressStepStart;
            _progressLocalEnd   = _progressLocalStart + PROGRESS_RATIO_READING * _progressStepLength;
        }

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        if (isSuccess) {
            // Skipped entirely when properties failed to load.
            waitReading(reader);
            isSuccess = reader.isSuccess();
        }

        // Reader messages are logged whenever present, on success or failure.
        String errorMessage = reader.getErrorMessages();
        if (errorMessage != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("Error messages in reading a input file.").append(Common.EOL);
            sb.append(errorMessage);
            _logger.info(sb.toString());
        }

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        ParticleModel model = null;
        // A cancel after a successful read still discards the data and returns null.
        if (isSuccess && !_isCanceled) {
            float[] coords = reader.getCoords();
            byte[] normals = reader.getNormals();
            byte[] surfaceLevels = reader.getSurfaceLevels();
            float particleDistance = reader.getParticleDistance();

            // Four label sets are read: the raw order and the int and float subsets go to the
            // model, while getParticleLabels() feeds the shared label list.
            String[] columnLabelsRaw = reader.getParticleLabelsRaw();
            String[] columnLabels = reader.getParticleLabels();
            String[] columnLabelsInt = reader.getParticleLabelsInt();
            String[] columnLabelsFloat = reader.getParticleLabelsFloat();
            int[][] valuesInt = reader.getValuesInt();
            float[][] valuesFloat = reader.getValuesFloat();
            int[] numericalTypes = reader.getNumericalTypes();

            // As in the PAR path, a missing array triggers extraction over 60 to 90 percent and
            // cache saving over the last 10 percent.
            if (normals == null || surfaceLevels == null) {
                // 法線ベクトルか境界表示値がない場合は表面抽出を行い、結果をキャッシュファイルに保存する
                boolean toUseDistance = false;  // 汎用設定の粒子間距離を用いるかどうか
                if (UserControl.getInstance().isDefaultParticleDistanceEnabled()) {
                    // 汎用設定から粒子間距離を取得する
                    float defaultParticleDistance = UserControl.getInstance().getDefaultParticleDistance();
                    particleDistance = defaultParticleDistance;
                    toUseDistance = true;
                }
                // 表面抽出
                _progressLocalStart = _progressStepStart + PROGRESS_RATIO_READING * _progressStepLength;
                _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_EXTRACTING_SURFACE * _progressStepLength;  // 表面抽出の進捗設定
                _logger.info("start extracting surface.");

                _progressMessage2 = _rm.getString("Processing data...");
                // Unlike the PAR path, the int labels and values are handed to the extractor along
                // with the coordinates.
                ParticleSurfaceExtractor extractor = getParticleSurfaceExtractor(coords, columnLabelsInt, valuesInt);

                waitExtractingSurface(extractor, NUM_LAYERS_TO_EXTRACT, particleDistance, toUseDistance);
                // With the user setting off, the extracted distance replaces the reader's.
                if (!toUseDistance) {
                    particleDistance = extractor.getDistance();
                }

                // 表面データを取得
                _progressLocalStart = _progressStepStart;
                _progressLocalStart += (PROGRESS_RATIO_READING + PROGRESS_RATIO_EXTRACTING_SURFACE) * _progressStepLength;
                _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_SAVING_CACHE_FILE * _progressStepLength;  // 表面抽出結果をキャッシュファイルに保存
                normals = extractor.getNormalsByte();
                surfaceLevels = extractor.getSurfaceLevelsByte();

                reader.setParticleDistance(particleDistance);
                reader.setNormals(normals);
                reader.setSurfaceLevels(surfaceLevels);
                waitSavingCacheFile(reader);
            }

            // ParticleModel生成
            model = new ParticleModel();
            model.setFilePath(fileEntity.getPath());
            model.setCoords(coords);
            model.setNormals(normals);
            model.setSurfaceLevels(surfaceLevels);
            model.setParticleDistance(particleDistance);

            // The six-argument form also passes numerical types; the mesh paths use a
            // five-argument form without them.
            model.setValues(valuesInt, columnLabelsInt, valuesFloat, columnLabelsFloat, columnLabelsRaw, numericalTypes);

            // listLabelsに属性値を追加
            if (listLabels != null && columnLabels != null) {
                // On the DAT/DAU pairing route listLabels is null, so the input file's names are
                // not collected.
                for (int i = 0; i < columnLabels.length; i++) {
                    if (!listLabels.contains(columnLabels[i])) {
                        listLabels.add(columnLabels[i]);
                    }
                }
            }
        }

        return model;
    }

    //==================================================================
    // 結果データのみの読み取り
    //==================================================================
    private ParticleModel readResultFile(FileEntity fileEntity, String extension, ArrayList<String> listLabels) {

        boolean isSuccess = true;

        //---------------------------------------------------------
        // 読み取りの設定
        //---------------------------------------------------------
        ResultFileReader reader = new ResultFileReader(fileEntity);
        // Properties are loaded only when the extension is "dau", from the path in the user
        // settings.
        if (extension != null && extension.equalsIgnoreCase(EXTENSION_DAU)) {
            // プロパティにAdventure/CAE出力ファイル(.dau)用を指定する
            String propertiesFilePath = UserControl.getInstance().getDAUPropertiesFilePath();
            // Failure shows a dialog, skips reading and makes the method return null.
            boolean flgLoadProperties = reader.loadProperties(new File(propertiesFilePath));
            if (!flgLoadProperties) {
                // エラーメッセージを表示する
                isSuccess = false;
                // This dialog names the properties file path, whereas readInputFile() names the
                // data file.
                String message = _rm.getString("error.loadProperties.message") + Common.EOL + propertiesFilePath;
                String title = _rm.getString("error.loadProperties.title");
                if (_viewControlListener != null) {
                    _viewControlListener.showErrorMessageDialog(message, title);
                }
            }
        }

        //---------------------------------------------------------
        // 読み取りの進捗設定
        //---------------------------------------------------------
        boolean exitstCacheFile = reader.exitstCacheFile();
        // Same 60 percent reading share when there is no cache.
        if (!exitstCacheFile) {
            _progressLocalStart = _progressStepStart;
            _progressLocalEnd   = _progressLocalStart + PROGRESS_RATIO_READING * _progressStepLength;
        }

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        if (isSuccess) {
            // Skipped when properties failed to load.
            waitReading(reader);
            isSuccess = reader.isSuccess();
        }

        String errorMessage = reader.getErrorMessages();
        if (errorMessage != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("Error messages in reading a result file.").append(Common.EOL);
            sb.append(errorMessage);
            _logger.info(sb.toString());
        }

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        ParticleModel model = null;
        // A cancel after the read returns null here as well.
        if (isSuccess && !_isCanceled) {
            float[] coords = reader.getCoords();
            byte[] normals = reader.getNormals();
            byte[] surfaceLevels = reader.getSurfaceLevels();
            float particleDistance = reader.getParticleDistance();

            String[] columnLabelsRaw = reader.getLabelsRaw();
            String[] columnLabels = reader.getLabels();
            String[] columnLabelsInt = reader.getLabelsInt();
            String[] columnLabelsFloat = reader.getLabelsFloat();
            int[][] valuesInt = reader.getValuesInt();
            float[][] valuesFloat = reader.getValuesFloat();
            int[] numericalTypes = reader.getNumericalTypes();

            // Extraction and cache saving follow the same phases and ratios as readInputFile().
            if (normals == null || surfaceLevels == null) {
                // 法線ベクトルか境界表示値がない場合は表面抽出を行い、結果をキャッシュファイルに保存する
                boolean toUseDistance = false;  // 汎用設定の粒子間距離を用いるかどうか
                if (UserControl.getInstance().isDefaultParticleDistanceEnabled()) {
                    // 汎用設定から粒子間距離を取得する
                    float defaultParticleDistance = UserControl.getInstance().getDefaultParticleDistance();
                    particleDistance = defaultParticleDistance;
                    toUseDistance = true;
                }
                // 表面抽出
                _progressLocalStart = _progressStepStart + PROGRESS_RATIO_READING * _progressStepLength;
                _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_EXTRACTING_SURFACE * _progressStepLength;  // 表面抽出の進捗設定
                _logger.info("start extracting surface.");

                _progressMessage2 = _rm.getString("Processing data...");
                // The int attributes travel with the coordinates into the extractor.
                ParticleSurfaceExtractor extractor = getParticleSurfaceExtractor(coords, columnLabelsInt, valuesInt);

                waitExtractingSurface(extractor, NUM_LAYERS_TO_EXTRACT, particleDistance, toUseDistance);
                if (!toUseDistance) {
                    particleDistance = extractor.getDistance();
                }

                // 表面データを取得
                _progressLocalStart = _progressStepStart;
                _progressLocalStart += (PROGRESS_RATIO_READING + PROGRESS_RATIO_EXTRACTING_SURFACE) * _progressStepLength;
                _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_SAVING_CACHE_FILE * _progressStepLength;  // 表面抽出結果をキャッシュファイルに保存
                normals = extractor.getNormalsByte();
                surfaceLevels = extractor.getSurfaceLevelsByte();

                reader.setParticleDistance(particleDistance);
                reader.setNormals(normals);
                reader.setSurfaceLevels(surfaceLevels);
                waitSavingCacheFile(reader);
            }

            // ParticleModel生成
            model = new ParticleModel();
            model.setFilePath(fileEntity.getPath());
            model.setCoords(coords);
            model.setNormals(normals);
            model.setSurfaceLevels(surfaceLevels);
            model.setParticleDistance(particleDistance);

            // The six-argument form keeps the reader's raw column order and numerical types.
            model.setValues(valuesInt, columnLabelsInt, valuesFloat, columnLabelsFloat, columnLabelsRaw, numericalTypes);

            // listLabelsに属性値を追加
            if (listLabels != null && columnLabels != null) {
                // Names are collected only when a list is given; on the pairing route it is the
                // importer's shared list.
                for (int i = 0; i < columnLabels.length; i++) {
                    if (!listLabels.contains(columnLabels[i])) {
                        listLabels.add(columnLabels[i]);
                    }
                }
            }
        }

        return model;
    }

    //==================================================================
    // 結果データ（入力データ + 変位量） の読み取り
    //==================================================================
    private ParticleWithDisplacementDrawer readResultFileWithInputFile(FileEntity fileEntityDAU, FileEntity fileEntityDAT, ArrayList<String> listLabels) {

        boolean isSuccess = true;
        ParticleWithDisplacementDrawer drawer = null;

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        // 入力ファイル(.dat)と結果ファイル(.dau)をそれぞれParticleModelとして読み取り、
        // その後に変位量を算出する。
        _progressMessage1 = fileEntityDAT.getPath();
        // On this route message one shows the full path rather than the name.
        _progressMessage2 = _rm.getString("Reading file...");
        // The pair is split into two fixed halves of the 95 percent: the input file gets 0 to
        // 0.475 and the result file 0.475 to 0.95.
        int nFiles = 2;
        int stepID = 0;
        // Same formula as the per-file loop with two files and step 0.
        _progressStepStart = 1.0F * stepID /nFiles * 0.95F;
        _progressStepEnd   = 1.0F * (stepID+1) /nFiles * 0.95F;
        _progressStepLength = _progressStepEnd - _progressStepStart;
        _progressLocalStart = _progressStepStart;
        _progressLocalEnd   = _progressStepEnd;
        // A null list means the input file's attribute names are not offered; only the result
        // file's names and the four displacement names are collected.
        ParticleModel modelDAT = readInputFile(fileEntityDAT, EXTENSION_DAT, null);
        // The result file is still read after the input file fails, but the combined drawer is
        // null either way.
        if(modelDAT==null){
            isSuccess = false;
        }

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        stepID = 1;
        // Step 1 moves to the second half of the range.
        _progressMessage1 = fileEntityDAU.getPath();
        _progressMessage2 = _rm.getString("Reading file...");
        _progressStepStart = 1.0F * stepID /nFiles * 0.95F;
        _progressStepEnd   = 1.0F * (stepID+1) /nFiles * 0.95F;
        _progressStepLength = _progressStepEnd - _progressStepStart;
        _progressLocalStart = _progressStepStart;
        _progressLocalEnd   = _progressStepEnd;
        // The result file's labels go into the shared list.
        ParticleModel modelDAU = readResultFile(fileEntityDAU, EXTENSION_DAU, listLabels);
        if(modelDAU==null){
            isSuccess = false;
        }

        // Both models must exist, and the run must not be canceled, before any matching is
        // attempted.
        if(isSuccess && !_isCanceled){
            // Counts are compared first: equal counts pair particles by index, different counts
            // try filtering by output flags.
            int nParticlesDAU = modelDAU.getNumParticles();
            int nParticlesDAT = modelDAT.getNumParticles();
            float[] coordsDAT = modelDAT.getCoords();
            // 変位量における入力データの座標と結果データの座標のマッチング処理
            //   粒子数が等しい場合は、粒子の番号順に対応させる。
            //   粒子数が異なる場合は、入力データの出力フラグを参照し、出力される粒子のみを取り出して対応させる。
            //   それでも対応がない場合はnullを返す。
            int nParticlesDATToOutput  = 0;
            float[] coordsDATToOutput = null; // 出力対象粒子の座標値
            // With equal counts, the input coordinates are used as they are, index for index.
            if (nParticlesDAU == nParticlesDAT) {
                nParticlesDATToOutput  = nParticlesDAT;
                coordsDATToOutput = coordsDAT;
                _logger.info("Numbers of particles of input file and result file are same. : " + nParticlesDAU);

            } else {
                // The mismatch is logged before any filtering is tried.
                StringBuffer sb = new StringBuffer();
                sb.append("Numbers of particles of input file and result file are different." + Common.EOL);
                sb.append("  Numbers of particles of input  file : " + nParticlesDAT + Common.EOL);
                sb.append("  Numbers of particles of result file : " + nParticlesDAU + Common.EOL);
                _logger.info(sb.toString());

                // 出力対象でない粒子を除き、アニメーションのための配列を作成する
                int[] outputFlags = modelDAT.getValuesInt("OutputFlag");
                // Filtering needs an int column named "OutputFlag"; without it the count stays 0
                // and no drawer is built.
                if (outputFlags == null) {
                    _logger.info("### [outputFlags] was not found! ###");
                } else {
                    _logger.info("[outputFlags] was found");
                }
                if (outputFlags != null) {
                    // Only the value 1 counts as output. Example: five input particles with flags
                    // 1, 0, 1, 1, 0 and three result particles pair input particles 0, 2 and 3
                    // with result particles 0, 1 and 2.
                    for (int i = 0; i < nParticlesDAT; i++) {
                        if (outputFlags[i] == 1) nParticlesDATToOutput++;
                    }
                    _logger.info("Number of particles with output flag : " + nParticlesDATToOutput);

                    if (nParticlesDAU == nParticlesDATToOutput) {
                        // The compacted array holds three floats per kept particle.
                        coordsDATToOutput = new float[nParticlesDATToOutput * 3];   // 出力対象粒子の座標値
                        int ix3 = 0;
                        int indexX3 = 0;
                        // Two strides run together: ix3 moves for every input particle, while
                        // indexX3 moves only for kept ones.
                        for (int i = 0; i < nParticlesDAT; i++) {
                            if (outputFlags[i] == 1) {
                                coordsDATToOutput[indexX3    ] = coordsDAT[ix3    ];
                                coordsDATToOutput[indexX3 + 1] = coordsDAT[ix3 + 1];
                                coordsDATToOutput[indexX3 + 2] = coordsDAT[ix3 + 2];
                                indexX3 += 3;
                            }
                            ix3 += 3;
                        }

                    } else {
                        // Still mismatched after filtering: coordsDATToOutput stays null and the
                        // counts differ, so the check below fails and no drawer is returned.
                        StringBuffer sb1 = new StringBuffer();
                        sb1.append("Numbers of particles are different." + Common.EOL);
                        sb1.append("  Numbers of particles with output-flag of input file : " + nParticlesDATToOutput + Common.EOL);
                        sb1.append("  Numbers of particles of result file                 : " + nParticlesDAU + Common.EOL);
                        _logger.info(sb1.toString());
                    }
                }
            }

            //---------------------------------------------------------
            // 読み取り後の処理
            //---------------------------------------------------------

            if(nParticlesDAU>0 && (nParticlesDAU == nParticlesDATToOutput)){

                //---------------------------------------------------------
                // 結果ファイル(.dau)からデータを取得する
                //---------------------------------------------------------
                float[] coordsDAU = modelDAU.getCoords();   // 座標値

                // 変位量の算出: 変位量のX,Y,Z,及び絶対値を属性値に追加する
                float[] displacementsX = new float[nParticlesDAU];
                // One array per component plus the magnitude, each with one value per result
                // particle; building them requires more than zero result particles and a count
                // equal to the paired input count.
                float[] displacementsY = new float[nParticlesDAU];
                float[] displacementsZ = new float[nParticlesDAU];
                float[] displacements = new float[nParticlesDAU];
                // Displacement is the result coordinate minus the paired base coordinate; both
                // arrays share one stride because the base array is already compacted. Example:
                // base (1, 2, 3) and result (1.5, 2, 7) give (0.5, 0, 4).
                int ix3 = 0;
                for (int i = 0; i < nParticlesDAU; i++){
                    // 出力対象粒子の変位量を算出する
                    float dispX = coordsDAU[ix3    ] - coordsDATToOutput[ix3    ];
                    float dispY = coordsDAU[ix3 + 1] - coordsDATToOutput[ix3 + 1];
                    float dispZ = coordsDAU[ix3 + 2] - coordsDATToOutput[ix3 + 2];
                    displacementsX[i] = dispX;
                    displacementsY[i] = dispY;
                    displacementsZ[i] = dispZ;
                    // Magnitude is computed in double and narrowed to float; for the example,
                    // sqrt(16.25) is about 4.031.
                    displacements[i] = (float) Math.sqrt(dispX * dispX + dispY * dispY + dispZ * dispZ);
                    ix3 += 3;
                }

                String[] labelsRaw = modelDAU.getLabelsRaw();
                int[][] valuesIntRaw = modelDAU.getValuesInt();
                String[] labelIntRaw = modelDAU.getLabelsInt();
                float[][] valuesFloatRaw = modelDAU.getValuesFloat();
                String[] labelFloatRaw = modelDAU.getLabelsFloat();
                int[] numericalTypes = modelDAU.getNumericalTypes();

                // numericalTypes is indexed with the raw label count, so it must hold at least
                // that many entries.
                int nItemsRaw = labelsRaw.length;
                // 新配列の長さは元の長さに４(変位量のX,Y,Z,及び絶対値の４項目)を追加した長さとする。
                String[] labelsRawWithDisplacement = new String[nItemsRaw + 4];
                // Raw labels and types each grow by the four displacement items.
                int[] numericalTypesWithDisplacement = new int[nItemsRaw + 4];
                for(int i = 0; i < nItemsRaw; i++){
                    labelsRawWithDisplacement[i] = labelsRaw[i];
                    numericalTypesWithDisplacement[i] = numericalTypes[i];
                }
                // 新配列の長さは元の長さに４(変位量のX,Y,Z,及び絶対値の４項目)を追加した長さとする。
                int nItemsFloat = valuesFloatRaw.length;
                // Only the outer array is new; existing columns are reused, not copied.
                float[][] valuesFloat = new float[nItemsFloat + 4][];
                String[] labelFloatRawWithDisplacement = new String[nItemsFloat + 4];
                for(int i = 0; i < nItemsFloat; i++){
                    // Raw labels and float labels are kept in their original order, so the new
                    // items always come last.
                    valuesFloat[i] = valuesFloatRaw[i];
                    labelFloatRawWithDisplacement[i] = labelFloatRaw[i];
                }

                // 元の属性値の後に変位量を追加する

                String label = null;

                // The four items are appended in the fixed order X, Y, Z, magnitude, at the end of
                // both the raw and the float lists, each with numerical type code 2.
                valuesFloat[nItemsFloat] = displacementsX;
                label = "DisplacementX";
                labelsRawWithDisplacement[nItemsRaw] = label;
                labelFloatRawWithDisplacement[nItemsFloat] = label;
                numericalTypesWithDisplacement[nItemsRaw] = 2;
                // The list is never null here, because importFilesImpl() always passes its own
                // list on this route.
                if (!listLabels.contains(label)) {
                    listLabels.add(label);
                }

                valuesFloat[nItemsFloat+1] = displacementsY;
                label = "DisplacementY";
                labelsRawWithDisplacement[nItemsRaw+1] = label;
                labelFloatRawWithDisplacement[nItemsFloat+1] = label;
                numericalTypesWithDisplacement[nItemsRaw+1] = 2;
                if (!listLabels.contains(label)) {
                    listLabels.add(label);
                }

                valuesFloat[nItemsFloat+2] = displacementsZ;
                label = "DisplacementZ";
                labelsRawWithDisplacement[nItemsRaw+2] = label;
                labelFloatRawWithDisplacement[nItemsFloat+2] = label;
                numericalTypesWithDisplacement[nItemsRaw+2] = 2;
                if (!listLabels.contains(label)) {
                    listLabels.add(label);
                }

                valuesFloat[nItemsFloat+3] = displacements;
                label = "Displacement";
                labelsRawWithDisplacement[nItemsRaw+3] = label;
                labelFloatRawWithDisplacement[nItemsFloat+3] = label;
                numericalTypesWithDisplacement[nItemsRaw+3] = 2;
                if (!listLabels.contains(label)) {
                    listLabels.add(label);
                }

                // The result model's values are replaced with the extended sets; its coordinates
                // remain the displaced positions.
                modelDAU.setValues(valuesIntRaw, labelIntRaw, valuesFloat, labelFloatRawWithDisplacement, labelsRawWithDisplacement, numericalTypesWithDisplacement);

                // ModelDrawer生成
                drawer = new ParticleWithDisplacementDrawer(modelDAU);
                // 基準となる座標値をセットする
                drawer.setParticleCoordsOfBaseModel(coordsDATToOutput);
            }
        }

        // null on any read failure, on cancel, or when particles cannot be paired.
        return drawer;
    }

    //==================================================================
    /**
     * バイナリ形式のUCDファイルを１つ読み込んでParticleDrawerを生成する。
     * @param fileEntity ファイル名のエンティティ
     * @param listLabels 属性値名の配列
     * @return ParticleDrawer
     */
    //==================================================================
    private ParticleDrawer readUCDBinaryFile(FileEntity fileEntity, ArrayList<String> listLabels) {
        // A single file goes through the multi-file path as a one-element array; properties and
        // logging then behave as for one file.
        FileEntity[] fileEntities = { fileEntity };
        ParticleDrawer[] drawers = readUCDBinaryFiles(fileEntities, listLabels);
        ParticleDrawer drawer = null;
        // Failure or cancel gives a null array and thus a null drawer.
        if (drawers != null && drawers.length >= 1) {
            drawer = drawers[0];
        }
        return drawer;
    }

    //==================================================================
    /**
     * バイナリ形式のUCDファイルを読み込んでParticleDrawerを生成する。
     * @param fileEntities ファイル名のエンティティの配列
     * @param listLabels 属性値名の配列
     * @return ParticleDrawerの配列
     */
    //==================================================================
    private ParticleDrawer[] readUCDBinaryFiles(FileEntity[] fileEntities, ArrayList<String> listLabels) {
        // Starts true so the properties step below always runs.
        boolean isSuccess = true;

        ParticleDrawer[] drawers = null;
        // At least one entity is required, since readers[0] is used unconditionally; both callers
        // supply one or more.
        int nFiles = fileEntities.length;
        boolean isLoggerEnabled = false;
        // Logging for readers, models and drawers is on only when a single file is loaded, so
        // multi-part loads do not log every part.
        if (nFiles == 1) isLoggerEnabled = true;

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        UCDBinaryFileReader[] readers = new UCDBinaryFileReader[nFiles];
        // One slot per file for coordinates, normals and surface levels, indexed like the readers.
        float[][] coordsMultiParts = new float[nFiles][];
        byte[][] normalsMultiParts = new byte[nFiles][];
        byte[][] surfaceLevelsMultiParts = new byte[nFiles][];
        StringBuffer sbError = new StringBuffer();

        if (isSuccess) {
            //===============================================
            // プロパティを読み込み、全てのリーダーに適用する
            //===============================================
            readers[0] = new UCDBinaryFileReader(fileEntities[0], isLoggerEnabled);
            // A relative java.io.File path resolves against the JVM's working directory; every
            // .bin file uses this one properties file.
            String propertiesFilePath = "ucd_format.properties";
            // The remaining readers are created only if loading works; on failure nothing is read
            // and the method returns null.
            boolean flgLoadProperties = readers[0].loadProperties(new File(propertiesFilePath));
            if (flgLoadProperties){
                for (int i = 1; i < nFiles; i++) {
                    readers[i] = new UCDBinaryFileReader(fileEntities[i], isLoggerEnabled);
                    // Other readers copy the first reader's properties instead of loading the file
                    // again.
                    readers[i].copyProperties(readers[0]);
                }
            } else {
                isSuccess = false;
            }
        }

        if(isSuccess && !_isCanceled){
            int countError = 0;
            // Details are collected for at most five failing files.
            int maxErrorToPrint = 5;
            for (int i = 0; i < nFiles; i++) {
                // 読み込み時の進捗を知らせる
                _progressLocalStart = _progressStepStart;
                // Each file gets an equal part of the 60 percent reading share. Example: four
                // files in 0 to 0.95 give 0.57 for reading, 0.1425 per file, so file 2 runs from
                // 0.285 to 0.4275.
                _progressLocalStart += PROGRESS_RATIO_READING * _progressStepLength * i / nFiles;
                _progressLocalEnd   = _progressLocalStart + PROGRESS_RATIO_READING * _progressStepLength / nFiles;

                // Each file is read in turn, one wait at a time.
                waitReading(readers[i]);
                // A cancel ends the loop at once, while a failed file does not, so every file is
                // still read and its errors are counted.
                if(_isCanceled){
                    isSuccess = false;
                    break;
                }

                boolean tmpIsSuccess = readers[i].isSuccess();
                if(! tmpIsSuccess){
                    // ファイル読み取りでエラーが発生した
                    isSuccess = false;
                    // All failures are counted, but details are kept only for the first five.
                    if (++countError <= maxErrorToPrint) {
                        String errorMessage = readers[i].getErrorMessages();
                        if (errorMessage != null) {
                            if (sbError.length() > 0) sbError.append(Common.EOL);
                            sbError.append("Error occured in reading a UCD binary file.").append(fileEntities[i].getPath());
                            sbError.append(Common.EOL);
                            sbError.append(errorMessage);
                        }
                    }
                }
            }

            // The rest are summarised: eight failures give "and 3 error files.".
            if (countError > maxErrorToPrint) {
                if (sbError.length() > 0) sbError.append(Common.EOL);
                sbError.append("and " + (countError - maxErrorToPrint) + " error files.");
                sbError.append(Common.EOL);
            }
        }

        // Extraction is triggered by any single part that lacks normals or surface levels.
        boolean toExecuteSurfaceExtraction = false;
        if(isSuccess){
            // 座標値、法線ベクトル、境界表示値を取り出す
            for (int i = 0; i < nFiles; i++) {
                coordsMultiParts[i] = readers[i].getCoords();
                normalsMultiParts[i] = readers[i].getNormals();
                surfaceLevelsMultiParts[i] = readers[i].getSurfaceLevels();

                // One part missing its data makes all parts be extracted again together, replacing
                // even the cached normals of the other parts.
                if(normalsMultiParts[i]==null || surfaceLevelsMultiParts[i]==null){
                    // 法線ベクトルか境界表示値が存在しない場合は、表面抽出を行う必要がある
                    toExecuteSurfaceExtraction = true;
                }

                // ファイル名の末尾の数値を体積IDとする
                try{
                    // The trailing number of the file name becomes the volume ID. Example:
                    // "part_07.bin" gives 7.
                    String strNumber = getNumberFromFileName(fileEntities[i].getName());
                    int volumeNumber = Integer.parseInt(strNumber);
                    // A name without a trailing number makes the parse throw, the exception is
                    // ignored and no volume ID is set.
                    readers[i].setVolumeID(volumeNumber);
                }catch(Exception ex){/* 何もしない */}
            }

            if(toExecuteSurfaceExtraction){
                //---------------------------------------------------------
                // 表面抽出
                //---------------------------------------------------------
                boolean toUseDistance = false;  // 汎用設定の粒子間距離を用いるかどうか
                // Zero is a placeholder when the user setting is off; the extractor then supplies
                // the distance.
                float particleDistance = 0;
                if (UserControl.getInstance().isDefaultParticleDistanceEnabled()) {
                    // 汎用設定から粒子間距離を取得する
                    float defaultParticleDistance = UserControl.getInstance().getDefaultParticleDistance();
                    particleDistance = defaultParticleDistance;
                    toUseDistance = true;
                }

                //表面抽出の進捗設定
                _progressLocalStart = _progressStepStart + PROGRESS_RATIO_READING * _progressStepLength;
                _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_EXTRACTING_SURFACE * _progressStepLength;
                _logger.info("start extracting surface.");

                _progressMessage2 = _rm.getString("Processing data...");
                // One extractor works on all parts' coordinates, so a single distance comes out
                // for all of them.
                ParticleSurfaceExtractor extractor = getParticleSurfaceExtractor(coordsMultiParts, null, null);
                waitExtractingSurface(extractor, NUM_LAYERS_TO_EXTRACT, particleDistance, toUseDistance);
                if (!toUseDistance) {
                    // The settled distance is read once and applied to every part below.
                    particleDistance = extractor.getDistance();
                }

                // 表面データを取得
                normalsMultiParts = extractor.getNormalsByteMultiParts();
                // Per-part results come back in file order, so index i matches readers[i].
                surfaceLevelsMultiParts = extractor.getSurfaceLevelsByteMultiParts();

                for (int i = 0; i < nFiles; i++) {
                    // キャッシュファイルの書き込みの進捗を知らせる
                    _progressLocalStart = _progressStepStart;
                    _progressLocalStart += (PROGRESS_RATIO_READING + PROGRESS_RATIO_EXTRACTING_SURFACE) * _progressStepLength;
                    // The 10 percent saving share is split per file. Example: four files in 0 to
                    // 0.95 use 0.855 to 0.95, 0.02375 each.
                    _progressLocalStart += PROGRESS_RATIO_SAVING_CACHE_FILE * _progressStepLength * i / nFiles;
                    _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_SAVING_CACHE_FILE * _progressStepLength / nFiles;
                    // 表面抽出結果をキャッシュファイルに保存
                    readers[i].setParticleDistance(particleDistance);
                    readers[i].setNormals(normalsMultiParts[i]);
                    readers[i].setSurfaceLevels(surfaceLevelsMultiParts[i]);
                    // Each part's cache is written one after another, each inside its own part of
                    // the range.
                    waitSavingCacheFile(readers[i]);
                }
            }
        }

        if(isSuccess){
            //---------------------------------------------------------
            // ParticleDrawer配列生成
            //---------------------------------------------------------
            drawers = new ParticleDrawer[nFiles];
            for (int i = 0; i < nFiles; i++) {
                // All values are read back from the readers, so extracted results take effect
                // through the setters called above.
                float[] coords = readers[i].getCoords();
                byte[] normals = readers[i].getNormals();
                byte[] surfaceLevels = readers[i].getSurfaceLevels();
                float particleDistance = readers[i].getParticleDistance();

                String[] columnLabelsRaw = readers[i].getLabelsRaw();
                String[] columnLabels = readers[i].getLabels();
                String[] columnLabelsInt = readers[i].getLabelsInt();
                String[] columnLabelsFloat = readers[i].getLabelsFloat();
                int[][] valuesInt = readers[i].getValuesInt();
                float[][] valuesFloat = readers[i].getValuesFloat();
                int[] numericalTypes = readers[i].getNumericalTypes();

                // ParticleModel生成
                ParticleModel model = new ParticleModel(isLoggerEnabled);
                // Each model keeps its own file path, so isMultiPart() can later recognise .bin
                // drawers.
                model.setFilePath(fileEntities[i].getPath());
                model.setCoords(coords);
                model.setNormals(normals);
                model.setSurfaceLevels(surfaceLevels);
                model.setParticleDistance(particleDistance);

                // Names are gathered from every part, de-duplicated in first-seen order.
                model.setValues(valuesInt, columnLabelsInt, valuesFloat, columnLabelsFloat, columnLabelsRaw, numericalTypes);

                // listLabelsに属性値を追加
                if (listLabels != null && columnLabels != null) {
                    for (int ii = 0; ii < columnLabels.length; ii++) {
                        if (!listLabels.contains(columnLabels[ii])) {
                            listLabels.add(columnLabels[ii]);
                        }
                    }
                }

                // ModelDrawer生成
                ParticleDrawer tmpDrawer = new ParticleDrawer(model, isLoggerEnabled);
                drawers[i] = tmpDrawer;
            }
        }

        // Any failure discards even partly built drawers.
        if(! isSuccess){
            drawers = null;
        }

        return drawers;
    }

    //==================================================================
    /**
     * VTKファイルの読み込みを行い、ModelDrawerを生成する。
     */
    //==================================================================
    private ParticleDrawer readVTKFile(FileEntity fileEntity, ArrayList<String> listLabels) {
        // Stays null unless reading succeeds and the run is not canceled.
        ParticleDrawer drawer = null;
        boolean isSuccess = true;

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        VTKAsciiFileReader reader = new VTKAsciiFileReader(fileEntity);
        if (isSuccess) {
            waitReading(reader);
            // A single wait, so reading uses the whole share.
            isSuccess = reader.isSuccess();
        }

        // Reader messages are logged even on success.
        String errorMessage = reader.getErrorMessages();
        if (errorMessage != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("Error messages in reading a vtk file.").append(Common.EOL);
            sb.append(errorMessage);
            _logger.info(sb.toString());
        }

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        if (isSuccess && !_isCanceled) {
            float[] coords = reader.getCoords();

            String[] columnLabelsRaw = reader.getLabelsRaw();
            String[] columnLabels = reader.getLabels();
            String[] columnLabelsInt = reader.getLabelsInt();
            String[] columnLabelsFloat = reader.getLabelsFloat();
            int[][] valuesInt = reader.getValuesInt();
            float[][] valuesFloat = reader.getValuesFloat();
            int[] numericalTypes = reader.getNumericalTypes();

            // This path never takes normals or surface levels from the reader; extraction always
            // runs.
            float particleDistance = 0;
            byte[] normals = null;
            byte[] surfaceLevels = null;

            // Same user-setting override of the distance as the other particle readers.
            boolean toUseDistance = false;  // 汎用設定の粒子間距離を用いるかどうか
            if (UserControl.getInstance().isDefaultParticleDistanceEnabled()) {
                // 汎用設定から粒子間距離を取得する
                float defaultParticleDistance = UserControl.getInstance().getDefaultParticleDistance();
                particleDistance = defaultParticleDistance;
                toUseDistance = true;
            }

            // 表面抽出
            _progressLocalStart = _progressStepStart + PROGRESS_RATIO_READING * _progressStepLength;
            _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_EXTRACTING_SURFACE * _progressStepLength;  // 表面抽出の進捗設定
            _logger.info("start extracting surface.");

            _progressMessage2 = _rm.getString("Processing data...");
            // The int attributes are passed along with the coordinates.
            ParticleSurfaceExtractor extractor = getParticleSurfaceExtractor(coords, columnLabelsInt, valuesInt);

            waitExtractingSurface(extractor, NUM_LAYERS_TO_EXTRACT, particleDistance, toUseDistance);
            if (!toUseDistance) {
                particleDistance = extractor.getDistance();
            }

            // 表面データを取得
            _progressLocalStart = _progressStepStart;
            // A saving range is set, but no cache save follows on this path.
            _progressLocalStart += (PROGRESS_RATIO_READING + PROGRESS_RATIO_EXTRACTING_SURFACE) * _progressStepLength;
            _progressLocalEnd = _progressLocalStart + PROGRESS_RATIO_SAVING_CACHE_FILE * _progressStepLength;
            normals = extractor.getNormalsByte();
            surfaceLevels = extractor.getSurfaceLevelsByte();

            // ParticleModel生成
            ParticleModel model = null;
            // Extracted normals and levels go straight into the model.
            model = new ParticleModel();
            model.setFilePath(fileEntity.getPath());
            model.setCoords(coords);
            model.setNormals(normals);
            model.setSurfaceLevels(surfaceLevels);
            model.setParticleDistance(particleDistance);
            model.setValues(valuesInt, columnLabelsInt, valuesFloat, columnLabelsFloat, columnLabelsRaw, numericalTypes);

            // listLabelsに属性値を追加
            if (listLabels != null && columnLabels != null) {
                for (int i = 0; i < columnLabels.length; i++) {
                    if (!listLabels.contains(columnLabels[i])) {
                        listLabels.add(columnLabels[i]);
                    }
                }
            }

            // ModelDrawer生成
            drawer = new ParticleDrawer(model);
        }

        return drawer;
    }

    //==================================================================
    /**
     * PVBファイルの読み込みを行い、ModelDrawerを生成する。
     */
    //==================================================================
    private ParticleDrawer readPVBFile(FileEntity fileEntity, ArrayList<String> listLabels) {
        ParticleDrawer drawer = null;
        boolean isSuccess = true;

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        PVBFileReader reader = new PVBFileReader(fileEntity);
        if (isSuccess) {
            // A single wait using the whole share.
            waitReading(reader);
            isSuccess = reader.isSuccess();
        }

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        if (isSuccess && !_isCanceled) {
            float[] coords = reader.getCoords();

            String[] columnLabelsRaw = reader.getLabelsRaw();
            String[] columnLabels = reader.getLabels();
            String[] columnLabelsInt = reader.getLabelsInt();
            String[] columnLabelsFloat = reader.getLabelsFloat();
            int[][] valuesInt = reader.getValuesInt();
            float[][] valuesFloat = reader.getValuesFloat();
            int[] numericalTypes = reader.getNumericalTypes();

            // Distance, normals and surface levels are taken from the reader as returned, with no
            // extraction step.
            float particleDistance = reader.getParticleDistance();

            // Whatever the reader returns, null included, is passed into the model.
            byte[] normals = reader.getNormals();
            byte[] surfaceLevels = reader.getSurfaceLevels();

            // ParticleModel生成
            ParticleModel model = null;
            model = new ParticleModel();
            model.setFilePath(fileEntity.getPath());
            model.setCoords(coords);
            model.setNormals(normals);
            model.setSurfaceLevels(surfaceLevels);
            model.setParticleDistance(particleDistance);
            model.setValues(valuesInt, columnLabelsInt, valuesFloat, columnLabelsFloat, columnLabelsRaw, numericalTypes);

            // listLabelsに属性値を追加
            if (listLabels != null && columnLabels != null) {
                for (int i = 0; i < columnLabels.length; i++) {
                    if (!listLabels.contains(columnLabels[i])) {
                        listLabels.add(columnLabels[i]);
                    }
                }
            }

            // ModelDrawer生成
            drawer = new ParticleDrawer(model);
        }

        return drawer;
    }

    //==================================================================
    /**
     * Adventure/CAE解析結果ファイルリスト (.lst) の読み込みを行い、MeshDrawerを生成する。
     */
    //==================================================================
    private MeshDrawer readAdventureAnalysisResult(FileEntity fileEntity, ArrayList<String> listLabels) {
        // The list file is read first, then the mesh, then the variable files.
        boolean isSuccess = true;

        //=============================================================
        // ファイルリスト(.lst)を読み込む
        //=============================================================
        AdventureAnalysisResultListReader readerFileList = new AdventureAnalysisResultListReader(fileEntity);
        // リーダーを実行する (AdventureAnalysisResultListReader#read())
        readerFileList.read();
        // The list is read synchronously, with no wait loop, so there is no progress or cancel
        // check during this step.
        isSuccess = readerFileList.isSuccess();

        MeshDrawer drawer = null;
        if (isSuccess && !_isCanceled) {
            // The mesh path, the variable paths and the default labels all come from the list;
            // defaultLabels is indexed in parallel with the variable paths.
            String filePathOfMSH = readerFileList.getFilePathOfMSH();
            String[] filePathsOfVariable = readerFileList.getFilePathsOfVariable();
            String[] defaultLabels = readerFileList.getDefaultLabels();

            // A list without variable files fails; a mesh on its own is not accepted here.
            if (filePathsOfVariable == null || filePathsOfVariable.length <= 0) {
                isSuccess = false;
            }
            // Zero when there are no variable paths, so the division below stays defined.
            int nVariables = (filePathsOfVariable != null) ? filePathsOfVariable.length : 0;

            // The share is split into equal parts, one for the mesh and one per variable. Example:
            // share 0.95 with three variables gives 0.2375 each.
            float lengthLocalStep = _progressStepLength / (nVariables + 1);

            //=============================================================
            // mshファイルからモデルを生成する
            //=============================================================
            MeshModel model = null;
            if (isSuccess) {
                // The mesh takes the first part.
                _progressLocalStart = _progressStepStart;
                _progressLocalEnd   = _progressStepStart + lengthLocalStep;

                // The mesh entity is built with no cache file.
                FileEntity fileEntityMSH = new FileEntity(new File(filePathOfMSH), null);

                // readMSHFile() also adds "VolumeID" to the shared label list.
                model = readMSHFile(fileEntityMSH, listLabels);
                if(model==null){
                    isSuccess = false;
                }
            }

            //=============================================================
            // 各物理量に対応するファイルからデータを取得する
            //=============================================================
            String[] columnLabelsFloat = null;
            float[][] valuesFloat = null;
            String[] columnLabelsInt = null;
            int[][] valuesInt = null;
            if (isSuccess) {
                // The mesh's int columns are carried into the final attribute set.
                columnLabelsInt = model.getLabelsInt();
                valuesInt = model.getValuesInt();

                // Variable paths go through the same expansion as user-chosen files.
                FileEntity[] tmpFileEntities = makeFileEntities(filePathsOfVariable);
                String[] tmpVariableNames = new String[nVariables];
                int[] tmpNumVariableEntities = new int[nVariables];
                int[] tmpNumVariableColumns = new int[nVariables];
                float[][][] tmpVariables = new float[nVariables][][];

                // Counts float columns, including the extra magnitude column for each
                // three-component variable.
                int nVariableColumns = 0;

                for (int i = 0; i < nVariables; i++) {
                    // Variable i takes part i + 1. Example: with 0.2375 per part, variable 0 runs
                    // from 0.2375 to 0.475.
                    _progressLocalStart = _progressStepStart + lengthLocalStep * (i+1);
                    _progressLocalEnd   = _progressStepStart + lengthLocalStep * (i+2);

                    FileEntity fileEntityVariable = tmpFileEntities[i];

                    AdventureSolidAnalysisResultReader readerResultData = new AdventureSolidAnalysisResultReader(fileEntityVariable);
                    // Each variable file is read with its own wait loop, so cancel and progress
                    // work per file.
                    waitReading(readerResultData);

                    // The first variable file that fails stops the loop and fails the whole list.
                    if (! readerResultData.isSuccess()) {
                        isSuccess = false;
                        break;
                    }

                    tmpNumVariableEntities[i] = readerResultData.getNumEntities();
                    tmpNumVariableColumns[i] = readerResultData.getNumColumns();
                    tmpVariables[i] = readerResultData.getValuesFloat();
                    tmpVariableNames[i] = defaultLabels[i];
                    // 物理量名が指定されていなかったときに読み取ったラベルを物理量名として用いる
                    if (tmpVariableNames[i] == null) {
                        // Name fallback order: the list's default label, then the name read from
                        // the file, then "NoLabel" plus the index, such as "NoLabel2" for the
                        // third variable.
                        tmpVariableNames[i] = readerResultData.getVariableName();
                    }
                    if (tmpVariableNames[i] == null) {
                        tmpVariableNames[i] = "NoLabel" + i;
                    }

                    // Example: a three-component variable, a six-component one and a
                    // single-component one give 3 + 1 + 6 + 1 = 11 columns.
                    nVariableColumns += tmpNumVariableColumns[i];
                    if (tmpNumVariableColumns[i] == 3) {
                        nVariableColumns += 1;
                    }
                }

                //=============================================================
                // 属性値名・属性値を入れた配列を生成する
                //=============================================================
                if (isSuccess) {
                    // Arrays are sized from the count above and filled with a running offset.
                    columnLabelsFloat = new String[nVariableColumns];
                    valuesFloat = new float[nVariableColumns][];
                    int offset = 0;
                    for (int i = 0; i < nVariables; i++) {
                        int tmpNumColumns = tmpNumVariableColumns[i];
                        String tmpVariableName = tmpVariableNames[i];

                        // Naming follows the component count: one column uses the bare name, three
                        // add X, Y, Z and then the bare name for the magnitude, six add tensor
                        // suffixes, and any other count adds the index.
                        if (tmpNumColumns == 1) {
                            columnLabelsFloat[offset] = tmpVariableName;
                        } else
                        if (tmpNumColumns == 3) {
                            columnLabelsFloat[offset + 0] = tmpVariableName + "X";
                            columnLabelsFloat[offset + 1] = tmpVariableName + "Y";
                            columnLabelsFloat[offset + 2] = tmpVariableName + "Z";
                            columnLabelsFloat[offset + 3] = tmpVariableName;
                        } else
                        if (tmpNumColumns == 6) {
                            // 対称テンソル
                            // XX, YY, ZZ, XY, YZ, ZX の順
                            columnLabelsFloat[offset + 0] = tmpVariableName + "XX";
                            columnLabelsFloat[offset + 1] = tmpVariableName + "YY";
                            columnLabelsFloat[offset + 2] = tmpVariableName + "ZZ";
                            columnLabelsFloat[offset + 3] = tmpVariableName + "XY";
                            columnLabelsFloat[offset + 4] = tmpVariableName + "YZ";
                            columnLabelsFloat[offset + 5] = tmpVariableName + "ZX";
                        } else {
                            // その他の成分数の場合は添え字を付ける
                            for (int j = 0; j < tmpNumColumns; j++) {
                                columnLabelsFloat[offset + j] = tmpVariableName + j;
                            }
                        }

                        // tmpVariables[i][j] is column j of variable i, one value per entity.
                        for (int j = 0; j < tmpNumColumns; j++) {
                            valuesFloat[offset + j] = tmpVariables[i][j];
                        }
                        offset += tmpNumColumns;
                        // The magnitude follows right after Z, matching the labels, so a variable
                        // "U" yields columns UX, UY, UZ, U.
                        if (tmpNumColumns == 3) {
                            // 3成分のベクトルの場合はベクトルの大きさも属性値に加える
                            valuesFloat[offset] = makeArrayOfLengthOfVector(tmpVariables[i][0], tmpVariables[i][1], tmpVariables[i][2]);
                            offset += 1;
                        }
                    }
                }
            }

            //=============================================================
            // 読み取った属性値を設定する
            // MeshDrawer生成
            //=============================================================
            if (isSuccess) {
                // The full label list has the int labels first and then the float labels.
                String[] columnslabelsAll = Common.joinStringArray(columnLabelsInt, columnLabelsFloat);
                // These values replace the "VolumeID"-only values set while reading the mesh, now
                // with the variable columns added.
                model.setValues(valuesInt, columnLabelsInt, valuesFloat, columnLabelsFloat, columnslabelsAll);

                // listLabelsに属性値を追加
                if (listLabels != null && columnslabelsAll != null) {
                    for (int i = 0; i < columnslabelsAll.length; i++) {
                        if (!listLabels.contains(columnslabelsAll[i])) {
                            listLabels.add(columnslabelsAll[i]);
                        }
                    }
                }

                // ModelDrawer生成
                drawer = new MeshDrawer(model);
            }
        }

        return drawer;
    }

    //==================================================================
    /**
     * Adventure/CAE解析結果ファイル (.inp) の読み込みを行い、MeshDrawerを生成する。
     */
    //==================================================================
    private MeshDrawer readAdventureAnalysisResult_INP(FileEntity fileEntity, ArrayList<String> listLabels) {
        boolean isSuccess = true;

        //---------------------------------------------------------
        // ファイルの読み取り
        //---------------------------------------------------------
        UCDAsciiFileReader reader = new UCDAsciiFileReader(fileEntity);
        // A single wait using the whole share.
        waitReading(reader);

        // The result is checked together with the cancel flag below.
        isSuccess = reader.isSuccess();

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        MeshDrawer drawer = null;
        // A cancel after a successful read returns null.
        if(isSuccess && !_isCanceled){
            float[] coords = reader.getCoords();
            int[] connectivity = reader.getConnectivity();
            // The node count and nodes per element come from the reader, not from the array
            // lengths.
            int nNodes = reader.getNumNodes();
            int nNodesPerElement = reader.getNumNodesPerElement();

            String[] columnLabelsInt = reader.getLabelsInt();
            String[] columnLabelsFloat = reader.getLabelsFloat();
            int[][] valuesInt = reader.getValuesInt();
            float[][] valuesFloat = reader.getValuesFloat();

            MeshModel model = null;

            // -1 marks a node count with no element type; the drawer then stays null and the
            // import fails.
            int elementType = MeshUtil.toElementTypeFromNumNodesPerElement(nNodesPerElement);
            if (elementType != -1) {
                // Unlike the PCH path, a surface is first extracted from the volume elements.
                MeshUtil meshUtil = new MeshUtil(elementType, nNodes, coords, connectivity);

                // MaterialPropertyの情報がある場合は、材質の違いによる面の定まり方を考慮する
                // MaterialPropertyは第一属性値として読み込まれていることを前提とする
                // 厳密にはMaterialIDとして参照すべき
                meshUtil.extractSurfaceFromMesh(valuesInt[0]);
                // Edges are extracted without volume IDs, unlike the MSH and ATX paths.
                meshUtil.extractEdgesFromSurfaceMesh();

                // 面、稜線に関する情報を取得
                int[] connectivitySurfaceMesh = meshUtil.getConnectivityOfSurfaceMesh();
                int[] connectivityEdges = meshUtil.getConnectivityOfSurfaceEdges();
                int[] connectivityMainEdges = meshUtil.getConnectivityOfMainEdges();
                byte[] normals = meshUtil.getNormalsOfSurfaceElements();
                byte[] normalsEdges = meshUtil.getNormalsOfSurfaceEdges();
                byte[] normalsMainEdges = meshUtil.getNormalsOfMainEdges();
                int[] mapSurfaceFaceToGlobalElement = meshUtil.getMapSurfaceFaceToGlobalElement();
                int[][] mapGlobalNodeToGlobalElement = meshUtil.getMapGlobalNodeToGlobalElement();
                int[][] neighborElementIDs = meshUtil.getNeighborElementIDs();
                int[][] neighborSurfaceElementIDs = meshUtil.getNeighborSurfaceElementIDs();

                model = new MeshModel();
                model.setFilePath(fileEntity.getPath());
                model.setCoords(coords);
                // Both the volume connectivity and the extracted surface connectivity are kept.
                model.setGeometry(elementType, connectivity, connectivitySurfaceMesh, normals, 
                        connectivityEdges, normalsEdges, connectivityMainEdges, normalsMainEdges, 
                        mapSurfaceFaceToGlobalElement, mapGlobalNodeToGlobalElement, neighborElementIDs, 
                        neighborSurfaceElementIDs);

                // 読み取った属性値を設定する
                String[] columnslabelsAll = Common.joinStringArray(columnLabelsInt, columnLabelsFloat);
                // The int and float columns are joined into one list in that order.
                model.setValues(valuesInt, columnLabelsInt, valuesFloat, columnLabelsFloat, columnslabelsAll);

                // listLabelsに属性値を追加
                if (listLabels != null && columnslabelsAll != null) {
                    for (int i = 0; i < columnslabelsAll.length; i++) {
                        if (!listLabels.contains(columnslabelsAll[i])) {
                            listLabels.add(columnslabelsAll[i]);
                        }
                    }
                }

                // ModelDrawer生成
                drawer = new MeshDrawer(model);
            }
        }

        return drawer;
    }

    //==================================================================
    /**
     * Adventure/CAE解析用: メッシュファイル (.msh) の読み込みを行い、MeshModelを生成する。
     */
    //==================================================================
    private MeshModel readMSHFile(FileEntity fileEntity, ArrayList<String> listLabels) {
        boolean isSuccess = true;

        MeshModel model = null;
        // Read with one wait loop; when called from readAdventureAnalysisResult() it runs inside
        // the mesh part of the share.
        MshFileReader reader = new MshFileReader(fileEntity);

        // A single wait, so cancel and progress work as for any reader.
        waitReading(reader);
        isSuccess = reader.isSuccess();

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        if(isSuccess && !_isCanceled){
            float[] coords = reader.getCoords();
            int[] connectivity = reader.getConnectivity();
            int[] volumeIDs = reader.getVolumeIDOfElement();

            int nNodes = reader.getNumNodes();
            int nNodesPerElement = reader.getNumNodesPerElement();

            // 要素のノード数より要素タイプを求める
            int elementType = MeshUtil.toElementTypeFromNumNodesPerElement(nNodesPerElement);
            // The element type is derived from nodes per element; -1 gives a null model and the
            // import fails.
            if (elementType != -1) {
                MeshUtil meshUtil = new MeshUtil(elementType, nNodes, coords, connectivity);
                // Volume IDs shape surface extraction, so element faces are grouped by their
                // volume.
                meshUtil.extractSurfaceFromMesh(volumeIDs);
                // Edges also take volume IDs, in the same way as the ATX path.
                meshUtil.extractEdgesFromSurfaceMesh(volumeIDs);

                // 面、稜線に関する情報を取得
                int[] connectivitySurfaceMesh = meshUtil.getConnectivityOfSurfaceMesh();
                int[] connectivityEdges = meshUtil.getConnectivityOfSurfaceEdges();
                int[] connectivityMainEdges = meshUtil.getConnectivityOfMainEdges();
                byte[] normals = meshUtil.getNormalsOfSurfaceElements();
                byte[] normalsEdges = meshUtil.getNormalsOfSurfaceEdges();
                byte[] normalsMainEdges = meshUtil.getNormalsOfMainEdges();
                int[] mapSurfaceFaceToGlobalElement = meshUtil.getMapSurfaceFaceToGlobalElement();
                int[][] mapGlobalNodeToGlobalElement = meshUtil.getMapGlobalNodeToGlobalElement();
                int[][] neighborElementIDs = meshUtil.getNeighborElementIDs();
                int[][] neighborSurfaceElementIDs = meshUtil.getNeighborSurfaceElementIDs();

                model = new MeshModel();
                model.setFilePath(fileEntity.getPath());
                model.setCoords(coords);
                // Volume connectivity is passed in the second slot and the extracted surface in
                // the third.
                model.setGeometry(elementType, connectivity, connectivitySurfaceMesh, normals, 
                        connectivityEdges, normalsEdges, connectivityMainEdges, normalsMainEdges, 
                        mapSurfaceFaceToGlobalElement, mapGlobalNodeToGlobalElement, neighborElementIDs, 
                        neighborSurfaceElementIDs);

                // 体積IDの設定
                int[][] valuesInt = { volumeIDs };
                String[] columnLabelsInt = { "VolumeID" };
                // The same single "VolumeID" column as the PCM path.
                model.setValues(valuesInt, columnLabelsInt, (float[][])null, null, columnLabelsInt);

                // listLabelsに属性値を追加
                if (listLabels != null && columnLabelsInt != null) {
                    for (int i = 0; i < columnLabelsInt.length; i++) {
                        if (!listLabels.contains(columnLabelsInt[i])) {
                            listLabels.add(columnLabelsInt[i]);
                        }
                    }
                }
            }
        }

        return model;
    }

    //==================================================================
    /**
     * ATXファイル (.atx) の読み込みを行い、MeshModelを生成する。
     */
    //==================================================================
    private MeshModel readATXFile(FileEntity fileEntity, ArrayList<String> listLabels) {
        boolean isSuccess = true;

        MeshModel model = null;
        // Read with one wait loop using the whole share.
        ATXFileReader reader = new ATXFileReader(fileEntity);

        waitReading(reader);
        isSuccess = reader.isSuccess();

        //---------------------------------------------------------
        // 読み取り後の処理
        //---------------------------------------------------------
        if(isSuccess && !_isCanceled){
            float[] coords = reader.getCoords();
            int[] connectivity = reader.getConnectivity();
            int[] volumeIDs = reader.getVolumeIDOfElement();

            // Base-line data may be null; only arrays that are present become columns below.
            int[] faceIDForBaseLine = reader.getFaceIDForBaseLine();
            int[][] nodeIDForBaseLine = reader.getNodeIDForBaseLine();

            int nNodes = reader.getNumNodes();
            int nNodesPerElement = reader.getNumNodesPerElement();

            // Bar data is stored on the model through setBarEdge() once the geometry is set.
            int nBars = reader.getNumBars();
            int[][] nodeIDForBar = reader.getNodeIDForBar();

            // 要素のノード数より要素タイプを求める
            int elementType = MeshUtil.toElementTypeFromNumNodesPerElement(nNodesPerElement);
            // Same element-type check and surface and edge extraction as the MSH path.
            if (elementType != -1) {
                MeshUtil meshUtil = new MeshUtil(elementType, nNodes, coords, connectivity);
                meshUtil.extractSurfaceFromMesh(volumeIDs);
                meshUtil.extractEdgesFromSurfaceMesh(volumeIDs);

                // 面、稜線に関する情報を取得
                int[] connectivitySurfaceMesh = meshUtil.getConnectivityOfSurfaceMesh();
                int[] connectivityEdges = meshUtil.getConnectivityOfSurfaceEdges();
                int[] connectivityMainEdges = meshUtil.getConnectivityOfMainEdges();
                byte[] normals = meshUtil.getNormalsOfSurfaceElements();
                byte[] normalsEdges = meshUtil.getNormalsOfSurfaceEdges();
                byte[] normalsMainEdges = meshUtil.getNormalsOfMainEdges();
                int[] mapSurfaceFaceToGlobalElement = meshUtil.getMapSurfaceFaceToGlobalElement();
                int[][] mapGlobalNodeToGlobalElement = meshUtil.getMapGlobalNodeToGlobalElement();
                int[][] neighborElementIDs = meshUtil.getNeighborElementIDs();
                int[][] neighborSurfaceElementIDs = meshUtil.getNeighborSurfaceElementIDs();

                model = new MeshModel();
                model.setFilePath(fileEntity.getPath());
                model.setCoords(coords);
                model.setGeometry(elementType, connectivity, connectivitySurfaceMesh, normals, 
                        connectivityEdges, normalsEdges, connectivityMainEdges, normalsMainEdges, 
                        mapSurfaceFaceToGlobalElement, mapGlobalNodeToGlobalElement, neighborElementIDs, 
                        neighborSurfaceElementIDs);

                // 梁要素を扱うための情報の追加
                model.setBarEdge(nBars, nodeIDForBar);

                // 体積ID, 基準線の面ID, 基準線の節点IDの設定
                int nIntValues = 0;
                // Columns are counted before the arrays are built; each row of nodeIDForBaseLine
                // becomes its own column.
                if (volumeIDs != null) nIntValues++;
                if (faceIDForBaseLine != null) nIntValues++;
                // Example: volume IDs, face IDs and two base-line node rows give four columns:
                // VolumeID, FaceIDForBaseLine, NodeIDForBaseLine_0 and NodeIDForBaseLine_1.
                if (nodeIDForBaseLine != null) nIntValues += nodeIDForBaseLine.length;

                int[][] valuesInt = null;
                String[] columnLabelsInt = null;
                if (nIntValues > 0) {
                    valuesInt = new int[nIntValues][];
                    columnLabelsInt = new String[nIntValues];
                    // The counter is reset and reused as the fill index, so the columns stay in
                    // the counted order.
                    nIntValues = 0;
                    if (volumeIDs != null) {
                        valuesInt[nIntValues] = volumeIDs;
                        columnLabelsInt[nIntValues] = "VolumeID";
                        nIntValues++;
                    }
                    if (faceIDForBaseLine != null) {
                        valuesInt[nIntValues] = faceIDForBaseLine;
                        columnLabelsInt[nIntValues] = "FaceIDForBaseLine";
                        nIntValues++;
                    }
                    if (nodeIDForBaseLine != null) {
                        for (int i = 0; i < nodeIDForBaseLine.length; i++) {
                            valuesInt[nIntValues] = nodeIDForBaseLine[i];
                            // The row index becomes the column suffix.
                            columnLabelsInt[nIntValues] = "NodeIDForBaseLine_" + i;
                            nIntValues++;
                        }
                    }
                }
                // With no int data both arrays stay null and the model gets no attributes.
                model.setValues(valuesInt, columnLabelsInt, (float[][])null, null, columnLabelsInt);

                // listLabelsに属性値を追加
                if (listLabels != null && columnLabelsInt != null) {
                    for (int i = 0; i < columnLabelsInt.length; i++) {
                        if (!listLabels.contains(columnLabelsInt[i])) {
                            listLabels.add(columnLabelsInt[i]);
                        }
                    }
                }
            }
        }

        return model;
    }

    //==================================================================
    /**
     * Adventure/CAE用曲げモーメント図ファイルを読み込んでTextureBoardModelを生成する。
     * @param fileEntity ファイル名のエンティティ
     * @param listLabels 属性値名を保持する配列のリスト
     * @return TextureBoardModel
     */
    //==================================================================
    private TextureBoardModel readBMFFile(FileEntity fileEntity, ArrayList<String> listLabels) {
        boolean isSuccess = true;

        // Stays null unless both named files are read successfully.
        TextureBoardModel model = null;
        BarGeometryDataFileReader reader1 = null;
        BendingMomentDiagramFileReader reader2 = null;

        if (isSuccess && !_isCanceled) {
            // bmfファイルは、梁の幾何ファイルのファイル名と、曲げモーメント図用データファイルのファイル名を記すファイルである。
            // その２つのファイル名を取得する
            String[] fileNames = IOUtil.readFileToGetStringArray(fileEntity.getPath());
            // Only the first two strings are used, the geometry file and then the moment file;
            // fewer than two fails and later ones are ignored.
            if (fileNames == null || fileNames.length < 2) {
                isSuccess = false;
                _logger.warning("Failed to get 2 file names");
            }

            // ------------------------------------
            // bmfファイルの指定するファイルを読み込む
            // ------------------------------------
            boolean isSuccess1 = true;

            // bmfファイルの存在するフォルダのパス
            File file = new File(fileEntity.getPath());
            // Both names are resolved against the .bmf file's folder. Example: /w/a.bmf listing
            // g.txt and m.txt reads /w/g.txt and /w/m.txt.
            File dir = file.getParentFile();
            // A parent that is missing or not a folder fails the read before any file is opened.
            if (! dir.exists() || ! dir.isDirectory()) {
                isSuccess = false;
            }

            // 読み込み対象のFileEntity
            FileEntity fileEntity1 = null;
            FileEntity fileEntity2 = null;

            // 梁の幾何ファイルの読み込み
            if (isSuccess) {
                // The named files get entities with no cache file.
                fileEntity1 = new FileEntity(new File(dir, fileNames[0]), null);
                reader1 = new BarGeometryDataFileReader(fileEntity1);
                // The geometry file is read synchronously, with no progress or cancel check.
                reader1.read();
                isSuccess1 = reader1.isSuccess();
                if (!isSuccess1) {
                    _logger.warning("Failed to read file: " + fileNames[0]);
                }
            }

            // 曲げモーメント図用データファイルの読み込み
            boolean isSuccess2 = true;
            if (isSuccess) {
                // The moment file is read next, even if the geometry read failed.
                fileEntity2 = new FileEntity(new File(dir, fileNames[1]), null);
                reader2 = new BendingMomentDiagramFileReader(fileEntity2);
                // Only this read reports progress, across the whole share.
                waitReading(reader2);
                isSuccess2 = reader2.isSuccess();
                if (!isSuccess2) {
                    _logger.warning("Failed to read file: " + fileNames[1]);
                }
            }

            // The model is built only when the name list, the folder and both reads succeeded.
            if(isSuccess && isSuccess1 && isSuccess2){
                // ファイル2 (曲げモーメント図用データファイル)のプロセス数
                int nProcesses = reader2.getNumProcesses();
                // ファイル2 (曲げモーメント図用データファイル)の各プロセスのステップ数
                int[] nSteps = reader2.getNumSteps();

                // ファイル1 (梁の幾何ファイル)の梁の本数
                int nBars = reader1.getNumBars();
                // ファイル1 (梁の幾何ファイル)の梁IDの配列
                int[] barID = reader1.getBarID();
                // ファイル1 (梁の幾何ファイル)の梁の集合の名前の配列
                String[] elementSet = reader1.getElementSet();
                // ファイル1 (梁の幾何ファイル)の各梁の一方の端点の3次元座標値の配列 [bar][x,y,z]
                float[][] startPoints = reader1.getP0();
                // ファイル1 (梁の幾何ファイル)の各梁のもう一方の端点の3次元座標値の配列 [bar][x,y,z]
                float[][] endPoints = reader1.getP1();
                // ファイル1 (梁の幾何ファイル)の各梁の断面方向のベクトルの配列
                float[][] vectors1 = reader1.getV1();
                // ファイル1 (梁の幾何ファイル)の各梁の断面方向のベクトルの配列
                float[][] vectors2 = reader1.getV2();
                // ファイル2 (曲げモーメント図用データファイル)の評価点数。プロセスとステップも指定して取得する。
                int[][][] nEvalPoints = reader2.getNumEvalPoint();
                // ファイル2 (曲げモーメント図用データファイル)のデータ行のラベル数
                int nLabels = reader2.getNumLabels();
                // ファイル2 (曲げモーメント図用データファイル)のデータ行のラベルの配列
                String[] label = reader2.getLabel();
                // ファイル2 (曲げモーメント図用データファイル)のデータ
                float[][][][][] data = reader2.getData();

                // The geometry values describe the bars, and the moment values are indexed by
                // process and step.
                model = new TextureBoardModel();
                model.setValues(nProcesses, nSteps,
                        nBars, barID, elementSet, startPoints, endPoints, vectors1, vectors2, nEvalPoints, 
                        nLabels, label, data);
                // All three paths are kept: the .bmf file and the two files it names.
                model.setFilePaths(fileEntity.getPath(), fileEntity1.getPath(), fileEntity2.getPath());

                // listLabelsに属性値名を追加
                String[][][] labelForImage = model.getLabelForImage();
                // Image labels are indexed [process][step][image].
                int nImages = model.getNumImages();
                if (listLabels != null && labelForImage != null) {
                    for (int iImage = 0; iImage < nImages; iImage++) {
                        for (int iProcess = 0; iProcess < nProcesses; iProcess++) {
                            for (int iStep = 0; iStep < nSteps[iProcess]; iStep++) {
                                // The image index is the outer loop, so labels are grouped by
                                // image. Example: two images, one process and two steps add
                                // [0][0][0], [0][1][0], [0][0][1], [0][1][1].
                                if (!listLabels.contains(labelForImage[iProcess][iStep][iImage])) {
                                    listLabels.add(labelForImage[iProcess][iStep][iImage]);
                                }
                            }
                        }
                    }
                }
            }
        }

        return model;
    }

    //==================================================================
    /**
     * 属性値の配列の３次元ベクトルの長さを算出する
     * @param vx x成分の配列
     * @param vy y成分の配列
     * @param vz z成分の配列
     * @return 長さの配列
     */
    //==================================================================
    private static float[] makeArrayOfLengthOfVector(float[] vx,float[] vy,float[] vz){
        float[] array = null;
        // null when any component array is null.
        if(vx!=null && vy!=null && vz!=null){
            // null also when the lengths differ or are zero, so a result is always one length per
            // entity.
            if(vx.length==vy.length && vx.length==vz.length && vx.length>0){
                array = new float[vx.length];
                for(int i=0;i<vx.length;i++){
                    float valuex = vx[i];
                    float valuey = vy[i];
                    float valuez = vz[i];
                    // Computed in double and narrowed to float; for example, (3, 4, 0) gives 5.
                    float value = (float)Math.sqrt(valuex*valuex + valuey*valuey + valuez*valuez);
                    array[i] = value;
                }
            }
        }
        return array;
    }
}
