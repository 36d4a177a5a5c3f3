/*
 * Holds the viewer's model operations: loading files into the view, converting and exporting
 * models, writing particle statistics and sampled line values, summarising model properties, and
 * re-extracting particle surfaces or building surface meshes. Long-running work (file import,
 * surface extraction, mesh generation) runs on background threads, and the calling thread polls
 * them in sleep loops, forwarding progress and cancel requests to an optional MonitorDialog. The
 * view is reached only through the ViewControlListener given to the constructor, which receives
 * the loaded drawers, variable names, viewpoint requests and error dialogs. The instance also owns
 * one ValueCalculationManager, loaded from the user's settings file at construction and later
 * updated in place. The static helpers take drawer arrays and return or append derived data
 * without touching instance state.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import jp.fenmevel.filter.particleSurfaceExtractor.ParticleSurfaceExtractor;
import jp.fenmevel.java.filter.MeshDataProcessor.engine.DataExtractorAlongLine;
import jp.fenmevel.java.geometry.geometryUtil.ComputeNormalVectorOfTriangles;
import jp.fenmevel.java.io.modelFileManager.writer.PchFileWriter;
import jp.fenmevel.java.io.modelFileManager.writer.StlFileWriter;
import jp.fenmevel.java.viewer.particleViewer.io.FileImporter;
import jp.fenmevel.java.viewer.particleViewer.io.IOUtil;
import jp.fenmevel.java.viewer.particleViewer.io.PVBFileWriter;
import jp.fenmevel.java.viewer.particleViewer.io.ParticleModelFileWriter;
import jp.fenmevel.java.viewer.particleViewer.io.ParticleStatisticsCalculator;
import jp.fenmevel.java.viewer.particleViewer.model.MeshModel;
import jp.fenmevel.java.viewer.particleViewer.model.Model;
import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.MonitorDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.render.MeshDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleDrawer;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;
import jp.fenmevel.java.viewer.particleViewer.util.GenerateMeshForParticleModelExecuter;
import jp.fenmevel.java.viewer.particleViewer.util.ParticleSurfaceExtractExecuter;

/**
 * モデルに対して処理を行います。
 */
public class ModelControl {


	
	/**
	 * Upper bound on how many distinct integer values reduceVariablesInt keeps per label; once a
	 * label's list holds this many values, further values for it are ignored.
	 */
	private static final int MAX_NUMBER_OF_INT_VALUES_FOR_TRANSPARENT_VIEW = 12;
	
	/** プログレスダイアログを表示するまでの待機時間（ミリ秒） */
	private static final long DEFAUL_WAIT_TIME_TO_SHOW_PROGRESS_DIALOG = 1000;
	
	/**
	 * Logger named after the runtime class, with its level taken from Common.GLOBAL_LOG_LEVEL in
	 * the constructor.
	 */
	private Logger _logger;
	
	/**
	 * Source of the localized strings used for error dialogs, file-filter descriptions and
	 * model-type labels.
	 */
	private ResourceManager _rm;
	
	/**
	 * The view this controller drives; every UI side effect (drawers, variable names, viewpoint,
	 * dialogs) goes through it.
	 */
	private ViewControlListener _viewControlListener;

	
	/**
	 * 計算のための設定を複数管理するのクラス。
	 */
	private ValueCalculationManager _valueCalculationManager = null;

	// ==========================================================================
	
	/**
	 * 本クラスのインスタンスを取得します。
	 * 
	 * @param viewControlListener 制御するビューのクラス
	 */
	public ModelControl( ViewControlListener viewControlListener ) {


		// The logger is set up before anything else so that later steps, including loading the
		// settings, run with it configured.
		_logger = Logger.getLogger( getClass().getName() );
		_logger.setLevel( Common.GLOBAL_LOG_LEVEL );

		_rm = ResourceManager.getInstance();
		_viewControlListener = viewControlListener;



		// The manager must exist before initValueCalculationManager runs, because loading writes
		// into this instance.
		_valueCalculationManager = new ValueCalculationManager();



		// The settings file path comes from the user-level UserControl singleton, so every
		// ModelControl starts from the same stored calculation settings.
		UserControl userControl = UserControl.getInstance();

		
		// 計算の設定ファイル読み込み
		String filePath = userControl.getValueCalculationPropertiesFilePath();
		initValueCalculationManager( filePath );
		

	}
	
	
	
	/**
	 * フィルタの設定ファイルを読み込み、このインスタンスを初期化します。
	 * 
	 * @param filePath 設定ファイルのファイルパス
	 * 
	 */
	private void initValueCalculationManager( String filePath ) {
		
		// Loads into the existing manager object rather than creating a new one, so the reference
		// returned by getValueCalculationManager stays the same.
		_valueCalculationManager.loadSettings( filePath );

	}

	
	/**
	 * フィルタの設定ファイルのインスタンスを取得します。
	 * 
	 * @return 設定ファイルのインスタンス
	 */
	public ValueCalculationManager getValueCalculationManager() {
		// Returns the live instance, not a copy, so changes made by the caller affect this
		// controller directly.
		return ( _valueCalculationManager );
	}

	
	
	/**
	 * フィルタの設定ファイルのインスタンス状態をコピーします。
	 * 
	 * @param valueCalculationManager コピー元設定ファイル
	 * 
	 */
	public void setValueCalculationManager( ValueCalculationManager valueCalculationManager ) {
		
		// Copies the given manager's state into the owned instance instead of swapping references;
		// code already holding the old reference sees the new settings.
		_valueCalculationManager.copy( valueCalculationManager );
		
	}

	
	
	
	// ==========================================================================
	
	
	/**
	 * モデルを読み込みます。
	 * <p>
	 * 複数ファイルを読み込む場合にはこのメソッドを使用すべきです。
	 * 
	 * @param files 読み込み対象ファイルのファイルパスを代入する配列です。
	 * @param monitorDialog モニターダイアログ
	 * @param toMemorizeViewPoint 視点を記憶させる場合は<code>true</code>、さもなくば<code>false</code>
	 * @return すべてのファイルを読み込みができた場合に<code>true</code>、さもなくば<code>false</code>
	 * 
	 */
	public boolean importFiles( File[] files, MonitorDialog monitorDialog, boolean toMemorizeViewPoint ) {

	    
	    // Starts true and is overwritten first by the wait result (false on cancel) and then by
	    // the importer's own success flag.
	    boolean isSuccess = true;
	    

	    // Key under which the current viewpoint is saved and later recalled; the same key is used
	    // for both calls, so a later import reuses the slot.
	    String labelMemorize = "temporary";
	    
	    // 視点を退避
	    if ( toMemorizeViewPoint ) {
	    	_viewControlListener.memorizeViewPoint( labelMemorize );
	    }
	    

      
	    // Read before the import so that, after loading, the variable that was on screen can be
	    // selected again if the new files also have it.
	    String variableNameBeforeImport = _viewControlListener.getCurrentVariableName();
	    
	    String defaultLabel = IOUtil.getDefaultVariableName();
	    
      
        //
        // ファイル読み込み
        //
        
        FileImporter fileImporter = new FileImporter( files, _viewControlListener );
        // Blocks until the import thread ends; the importer's own result is only consulted when
        // the user did not cancel.
        isSuccess = waitImportFiles( fileImporter, monitorDialog );
        if ( isSuccess ) {
        	isSuccess = fileImporter.isSuccess();
        }
        

        
        // 視点をもどす
        if ( isSuccess ) {
        	
        	// The new drawers are handed over first, and the variable list is cleared, before the
        	// viewpoint is recalled and new names are set, so the view is never left with the old
        	// names against the new models.
        	ModelDrawer[] modelDrawers = fileImporter.getModelDrawers();
        	_viewControlListener.setModelDrawers( modelDrawers );

        	
   		    _viewControlListener.setVariableNames( null );

        	if ( toMemorizeViewPoint ) {
        		_viewControlListener.recallViewPoint( labelMemorize );
        	}

            // Variable selection order is: the variable shown before the import, then the default
            // variable name, then the first label. For example, with labels {"P","T"}, previous
            // "T" and default "P", "T" is chosen.
            String[] labels = fileImporter.getLabels();
            if ( labels != null && labels.length > 0 ) {
                _viewControlListener.setVariableNames( labels );
   		        
                // 読み込み前と同名の変数があればそれを、さもなければデフォルト値を表示する。
                // デフォルト値がなければ、一番目をpick up.
                
                String initialLabel = null;
       		    
                // 前に読み込みファイルで選択されていた変数が今回もあればそれを使う
                if ( initialLabel == null ) {
                	// getHitLabel returns the entry as it appears in labels, so the name set later
                	// comes from the new list rather than from the previous file.
                	if ( Common.isContained( variableNameBeforeImport, labels ) ) {
	  		      	    initialLabel = Common.getHitLabel( variableNameBeforeImport, labels );
                	}
                }
   		      
                // デフォルト値があればそれを使う
	  		    if ( initialLabel == null ) {
	  		    	if ( Common.isContained( defaultLabel, labels ) ) {
		  		      	initialLabel = defaultLabel;
	  		    	}
	  		    }
   		      
   		      // 上記にあてはまらない場合には、ラベル一覧の最初のものを使う
	  		    if ( initialLabel == null ) {
	  		    	initialLabel = labels[0];
	  		    }
   		      
   		      // After the three fallbacks initialLabel is non-null unless labels[0] itself is
   		      // null.
   		      if ( initialLabel != null ) {
   		    	  _viewControlListener.setVariableName( initialLabel );
   		      }
            }
        }
        
        // The dialog is set to complete even when the import failed or was cancelled.
        if ( monitorDialog != null ) {
        	monitorDialog.setProgress( 1 );
        }
        
        return( isSuccess );
        
		
	}
	

	/**
	 * 指定されたファイル群の読み込みが終了するまで待機します。
	 * 
	 * @param fileImporter ファイルインポーター
	 * @param monitorDialog プログレスモニターダイアログ
	 * @return キャンセルされなかった場合は<code>true</code>、さもなくば<code>false</code>
	 */
	public static boolean waitImportFiles( FileImporter fileImporter, MonitorDialog monitorDialog ) {
		
		// Returned as false only when the dialog reported a cancel; whether the importer itself
		// succeeded is read separately by callers through fileImporter.isSuccess().
		boolean isSuccess = true;
		
		//
		// ファイル読み込み
		//

		/** インポート実行開始時刻 */ 
		long timeStart = System.currentTimeMillis();
    	
    	/** プログレスダイアログが可視状態の場合はtrue */ 
    	boolean flgMonitorVisible = false;
    	
		// importFiles starts the worker thread and returns it; this method then polls isAlive
		// every 10 ms until the thread finishes.
		Thread thread = fileImporter.importFiles();
		while ( thread.isAlive() ) {
			
            // With a null dialog the loop only sleeps until the thread ends, which is how
            // saveParticleStatisticImpl runs imports without UI.
            if ( monitorDialog != null ) {
            	// cancel() is called on every poll while the thread is still alive after a cancel,
            	// and the loop keeps waiting for the thread to actually stop.
            	if ( monitorDialog.isCanceled() ) {
                	fileImporter.cancel();
                	isSuccess = false;
            	}
            	
            	// インポート実行から時間が経過している場合には、
            	// ある程度以上の時間がかかると思われるため、プログレスダイアログを表示する
            	{
		    	    if ( !flgMonitorVisible ) {
		    	    	// The dialog is shown only once more than
		    	    	// DEFAUL_WAIT_TIME_TO_SHOW_PROGRESS_DIALOG ms have passed, so an import
		    	    	// finishing in, say, 400 ms never shows it; flgMonitorVisible keeps
		    	    	// setVisible from being called again.
		    	    	if ( ( System.currentTimeMillis() - timeStart ) > DEFAUL_WAIT_TIME_TO_SHOW_PROGRESS_DIALOG ) {
		    	    		monitorDialog.setVisible( true );
		    	    		flgMonitorVisible = true;
		    	    	}
		    	    }
            	}
            	
                // 表示準備
            	float progress = fileImporter.getProgress();
                String message1 = fileImporter.getProgressMessage1();
                String message2 = fileImporter.getProgressMessage2();
                
                // Progress and both messages are pushed on every poll, whether or not the dialog
                // is visible yet.
                monitorDialog.setProgress( progress );
                monitorDialog.setMessage1( message1 );
                monitorDialog.setMessage2( message2 );
            }

			try {
				// A 10 ms sleep keeps the polling loop from spinning; an interrupt is only printed
				// and the loop continues.
				Thread.sleep( 10 );
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		
		return ( isSuccess );
		
	}

	
	
	/**
	 * 指定されたファイルを読み込んで，PVBファイルに変換します．<br>
	 * このメソッドは内部データ変換用のメソッドです．通常は使用しないでください．
	 * 
	 * @param files 読み込み対象ファイルの<code>File</code>インスタンス群
	 * @param monitorDialog モニターダイアログ
	 */
	public void convertVTKFiles( File[] files, MonitorDialog monitorDialog ) {
    	
		// A null or empty file array returns at once without touching the dialog.
		if ( files == null || files.length == 0 ) {
			return;
		}
		
		for ( int iFile = 0; iFile < files.length; iFile++ ) {
			
        	// Cancellation is checked before each file, so files already converted stay written
        	// when the user cancels.
        	if ( monitorDialog.isCanceled() ) {
        	    _logger.info( "canceld" );
        		break;
        	}

			
			File file = files[iFile];
			String filePath = file.getAbsolutePath();
			File[] tmpFiles = new File[] {
					file
			};
			// Each file is imported on its own so that each produces its own model and its own
			// output file.
			FileImporter fileImporter = new FileImporter( tmpFiles, _viewControlListener );
			boolean isSuccess = waitImportFiles( fileImporter, monitorDialog );
			if ( isSuccess ) {
	        	isSuccess = fileImporter.isSuccess();
			}
			ParticleModel particleModel = null;
			if ( isSuccess ) {
				ModelDrawer[] modelDrawers = fileImporter.getModelDrawers();
				// Only the first drawer of each import is converted, and only if it is a particle
				// drawer.
				ModelDrawer modelDrawer = modelDrawers[0];
				if ( modelDrawer instanceof ParticleDrawer ) {
					ParticleDrawer particleDrawer = (ParticleDrawer) modelDrawer;
					particleModel = particleDrawer.getModel();
				}
			}
			
			// PVBファイルへの変換を中断
			if ( particleModel == null ) {
				// The first file that fails to import or does not yield a particle model stops the
				// whole batch; later files are not tried.
				isSuccess = false;
				break;
			}
			
			// The output name is the full input path with ".pvb" appended, e.g. "/d/a.vtk" becomes
			// "/d/a.vtk.pvb", so it sits beside the source file.
			String pathPVB = filePath + ".pvb";
			File tmpFile = new File( pathPVB );
			float[] coords = particleModel.getCoords();
			String[] columnLabelsRaw = particleModel.getLabelsRaw();
			String[] columnLabelsInt = particleModel.getLabelsInt();
			String[] columnLabelsFloat = particleModel.getLabelsFloat();
			int[][] valuesInt = particleModel.getValuesInt();
			float[][] valuesFloat = particleModel.getValuesFloat();
			int[] numericalTypes = particleModel.getNumericalTypes();
			float particleDistance = particleModel.getDistance();
			byte[] normals = particleModel.getNormals();
			byte[] surfaceLevels = particleModel.getSurfaceLevels();
			// Coordinates are packed x,y,z per particle, so the particle count is a third of the
			// array length, e.g. 300 floats give 100 particles.
			int nParticles = coords.length / 3;
			PVBFileWriter writer = new PVBFileWriter(
					tmpFile,
					nParticles,
					coords,
					columnLabelsRaw,
					numericalTypes,
					columnLabelsInt,
					valuesInt,
					columnLabelsFloat,
					valuesFloat,
					particleDistance,
					normals,
					surfaceLevels
			);
			// All arrays are passed straight from the model to the writer, so the file mirrors the
			// model's raw labels, numerical types, values, distance, normals and surface levels.
			writer.write();
			
		}
		
		return;
		
	}

	
	/**
	 * 粒子形状データを.datファイルに保存します。
	 * 
	 * @param modelDrawers モデル
	 * @param file 保存対象ファイル
	 */
	public void saveParticleAsDat( ModelDrawer[] modelDrawers, File file ) {
		
		// 選択中のParticleModelを対象としてエクスポート
		if ( modelDrawers != null && modelDrawers.length != 0 && file != null ) {
			// Only the first drawer is exported; any other drawers in the array are ignored.
			ModelDrawer modelDrawer = modelDrawers[0];
			ParticleDrawer particleDrawer = null;
			if ( modelDrawer instanceof ParticleDrawer ) {
				particleDrawer = (ParticleDrawer) modelDrawer;

		    	ParticleModelFileWriter writer = new ParticleModelFileWriter( particleDrawer, file.getAbsolutePath() );
		    	// A false return from save() is reported with the same error dialog used for a
		    	// non-particle drawer.
		    	if ( !writer.save() ) {
		    		_viewControlListener.showErrorMessageDialog( _rm.getString( "error.saveParticleAsDat.message" ),
		    				_rm.getString( "error.saveParticleAsDat.title" ) );
		    	}
			}
			else {
				// A first drawer that is not a particle drawer cannot be written as .dat, so the
				// user gets an error dialog and nothing is saved.
				String message = _rm.getString( "error.saveParticleAsDat.message" );
				String title = _rm.getString( "error.saveParticleAsDat.title" );

				_viewControlListener.showErrorMessageDialog( message, title );
				return;
			}
		}

		// Reached silently, with no dialog, when the drawers are null or empty or the file is
		// null.
		return;
		
	}

	

	/**
	 * 粒子統計量を出力します。
	 * 
	 * @param filePathToSave 出力ファイルのファイルパス
	 * @param label 対象ﾗﾍﾞﾙ
	 * @param modelDrawers モデル。特定の時刻の粒子データを含むとします。
	 * @param filePaths モデルの時系列ファイル群のファイルパス群
	 * @param toCalculateAllVariables すべての変数に対して統計量計算する場合は<code>true</code>
	 */
	public void saveParticleStatistic( String filePathToSave, String label, ModelDrawer[] modelDrawers, String[] filePaths, boolean toCalculateAllVariables ) {

		
	    // In single-variable mode the given path and label are wrapped into one-element arrays, so
	    // both modes share saveParticleStatisticImpl.
	    if ( !toCalculateAllVariables ) {
	    	
			String[] filePathsToSave = new String[] {
				filePathToSave
			};
	    	String[] labels = new String[] {
	    		label
	        };
	    	
	    	
	        saveParticleStatisticImpl( filePathsToSave, labels, modelDrawers, filePaths );
		    	
	    }
	    else {


            //
            // 変数ﾗﾍﾞﾙ一覧を取得します。
	    	//
	    	
	    	
	    	String[] labels = null;
	    	
	    	// 表示中のモデルから直接取得します。
	    	try {
            	// Labels come from the first displayed model; if it is not a particle drawer the
            	// cast throws, the exception is swallowed and labels stays null, which leads to
            	// the warning and early return below.
            	ModelDrawer modelDrawer = modelDrawers[0];
            	ParticleDrawer particleDrawer = (ParticleDrawer) modelDrawer;
            	ParticleModel particleModel = particleDrawer.getModel();
            	labels = particleModel.getLabelsRaw();
	    	}
            catch ( Exception e ) {
            }
            
            
            if ( labels == null || labels.length == 0 ) {
	    	    _logger.warning( "Failed to get labels of model" );
            	return;
            }
	    	    
		
		    // 出力ファイルパス（変数ﾗﾍﾞﾙを付与）
    	    File fileToSave = new File( filePathToSave );
    	    // The split uses the last dot of the file name only, so dots in directory names do not
    	    // matter; a name without a dot keeps the whole name as stem and an empty extension.
    	    String fileName = fileToSave.getName();
    	    String fileNameStem = fileName;
    	    String extension = "";
    	    if ( fileName.lastIndexOf( "." ) >= 0 ) {
    	        int tmpIndex = fileName.lastIndexOf( "." );
    		    fileNameStem = fileName.substring( 0, tmpIndex );
    		    extension = fileName.substring( tmpIndex );
    	    }

    	    String[] filePathsToSave = new String[labels.length];
    	    for ( int i = 0; i < labels.length; i++ ) {
		    	
    	        // Each variable gets its own file beside the chosen one, e.g. "stats.csv" with
    	        // labels {"P","T"} gives "stats_P.csv" and "stats_T.csv".
    	        String tmpFileName = fileNameStem + "_" + labels[i] + extension;
    		    File tmpFile = new File( fileToSave.getParentFile(), tmpFileName );
    		
    		    filePathsToSave[i] = tmpFile.getAbsolutePath();
    	    }
	    	
    	    saveParticleStatisticImpl( filePathsToSave, labels, modelDrawers, filePaths );

	
	    } // else
		
		
		
	    return;
		

	}
	
	
	/**
	 * 粒子統計量を計算してファイル出力します。
	 * 
	 * @param filePathsToSave ファイルパス群
	 * @param labels ラベル群
	 * @param modelDrawers 表示モデル
	 * @param filePathsToImport インポート時に使用するファイルパス群
	 */
	protected void saveParticleStatisticImpl( String[] filePathsToSave, String[] labels, ModelDrawer[] modelDrawers, String[] filePathsToImport ) {
		
		
		// filePathsToSave[i] and labels[i] are paired by index, so arrays of different length, or
		// empty arrays, are rejected without any message.
		if ( filePathsToSave == null || labels == null || filePathsToSave.length == 0 || filePathsToSave.length != labels.length ) {
			return;
		}
		
		
		if ( modelDrawers == null || modelDrawers.length == 0 ) {
			return;
		}

		
    	// The first displayed drawer must be a particle drawer; it is passed to every calculator
    	// even when the statistics are computed from imported files.
    	ModelDrawer modelDrawer = modelDrawers[0];
    	ParticleDrawer particleDrawer = null;
		if ( modelDrawer instanceof ParticleDrawer ) {
			particleDrawer = (ParticleDrawer) modelDrawer;
			
		}
		else {
			String message = _rm.getString( "error.saveStatistic.message" );
			String title = _rm.getString( "error.saveStatistic.title" );

			_viewControlListener.showErrorMessageDialog( message, title );
			return;
		}
		
		
		
		// Without time-series paths, the statistics are computed once from the displayed model,
		// each output file written fresh (append false).
		if ( filePathsToImport == null || filePathsToImport.length == 0 ) {
		    // 表示モデルを代用します
			
	        boolean isAppendMode = false;
		    // One calculator per output file, each computing the statistic for its paired label.
		    for ( int iSave = 0; iSave < filePathsToSave.length; iSave++ ) {

		        String filePathToSave = filePathsToSave[iSave];
		        ParticleStatisticsCalculator calculator = new ParticleStatisticsCalculator( filePathToSave, labels[iSave], particleDrawer, isAppendMode );
	    	    calculator.calculate();
		    }

        }
        else {
        	// 粒子モデル・ファイル群から ParticleModel を作成して計算

		    for ( int iFile = 0; iFile < filePathsToImport.length; iFile++  ) {
        	
                String filePathToImport = filePathsToImport[iFile];
    	        File[] filesToImport = new File[] {
    		        new File( filePathToImport )
    	        };
    	        FileImporter fileImporter = new FileImporter( filesToImport, _viewControlListener );
    	        // Imports run with no dialog, so they cannot be cancelled and only the importer's
    	        // own result decides success.
    	        boolean isSuccess = waitImportFiles( fileImporter, null );
    	        if ( isSuccess ) {
    	        	isSuccess = fileImporter.isSuccess();
    	        }
    	        if ( isSuccess ) {
    	    	    ModelDrawer[] tmpModelDrawers = fileImporter.getModelDrawers();
    	    	    ModelDrawer tmpModelDrawer = tmpModelDrawers[0];
    	    	    ParticleDrawer tmpParticleDrawer = null;
    	    	    ParticleModel particleModel = null;
    	    	    if ( tmpModelDrawer instanceof ParticleDrawer ) {
    	    	    	tmpParticleDrawer = (ParticleDrawer) tmpModelDrawer;
    	    	    	particleModel = tmpParticleDrawer.getModel();

    			        // The first file writes each output fresh and every later file appends, so
    			        // each output file collects one entry per time-series file in path order.
    			        boolean isAppendMode = iFile > 0 ? true : false;
    	    	    	for ( int iSave = 0; iSave < filePathsToSave.length; iSave++ ) {
    	    	    		
    	    	    		String filePathToSave = filePathsToSave[iSave];
    	                    // This constructor also takes the imported model, which is what
    	                    // separates the time-series case from the display-model case above.
    	                    ParticleStatisticsCalculator calculator = new ParticleStatisticsCalculator( filePathToSave, labels[iSave], particleDrawer, particleModel, isAppendMode );
    	            	    calculator.calculate();
    	    	    	}
    	            }
    	    	    else {
    	    		    // A file whose first drawer is not a particle drawer is logged and
    	    		    // skipped; the remaining files are still processed.
    	    		    _logger.warning( "Failed to get particle model : " + filePathToImport );
    	    	    }
    	        }
    	        else {
    	    	     _logger.warning( "Failed to import file : " + filePathToImport );
    	        }
        	
        	
		    }

        }
		
		
		return;
	}
	


	
	/**
	 * 指定されたモデルをSTLとして出力します。<br>
	 * 出力対象ファイルのファイル選択ダイアログを表示します。
	 * 
	 * @param modelDrawers 出力するモデルが含まれた配列。0番目のｻｰﾌｪｽﾒｯｼｭを三角形・四角形要素として出力します。
	 */
	public void exportAsSTL( ModelDrawer[] modelDrawers ) {
		
		// Both public exports share exportTriangleModel; the boolean picks STL (true) or PCH
		// (false).
		exportTriangleModel( modelDrawers, true );

	}
	
	
	/**
	 * 指定されたモデルをPCHとして出力します。<br>
	 * 出力対象ファイルのファイル選択ダイアログを表示します。
     *
	 * @param modelDrawers 出力するモデルが含まれた配列。0番目のｻｰﾌｪｽﾒｯｼｭを三角形・四角形要素として出力します。
	 */
	public void exportAsPCH( ModelDrawer[] modelDrawers ) {
		
		exportTriangleModel( modelDrawers, false );

	}

	
	/**
	 * 指定されたモデルを三角形の頂点データ・接続性データとして出力します。<br>
	 * 出力対象ファイルのファイル選択ダイアログを表示します。
	 * 
	 * @param modelDrawers モデル
	 * @param isSTL STLとして出力する場合は<code>true</code>、さもなくばPCHとして出力します。
	 */
	private void exportTriangleModel( ModelDrawer[] modelDrawers, boolean isSTL ) {
		
		// 選択中のModelDrawerを対象としてエクスポート
		if ( modelDrawers != null && modelDrawers.length > 0 ) {
        	
        	boolean isSupported = false;
        	String defaultFilePath = null;
        	// Only the first drawer is exported, and only its surface connectivity is written.
        	ModelDrawer modelDrawer = modelDrawers[0];
        	MeshModel meshModel = null;
    		if ( modelDrawer instanceof MeshDrawer ) {

    			// 三角形メッシュ及び四面体メッシュを対象とする（10: 三角形, 30: 四面体）
    			MeshDrawer meshDrawer = (MeshDrawer) modelDrawer;
    			meshModel = meshDrawer.getModel();
    			int elementType = meshModel.getElementType();
    			String filePath = meshModel.getFilePath();
    			// Mesh models are exported only for element types 10 and 30; every other mesh type
    			// falls to the unsupported-type error.
    			if ( ( elementType == 10 ) || ( elementType == 30 ) ) {
    				isSupported = true;
    				defaultFilePath = filePath;
    			}
    			
        	}
    		else if ( modelDrawer instanceof ParticleDrawer ) {
    			ParticleDrawer particleDrawer = (ParticleDrawer) modelDrawer;
    			// A particle model is exportable only after a surface mesh has been generated for
    			// it; the mesh comes from the attached surface drawer, while the default name
    			// comes from the particle model's file path.
    			if ( particleDrawer.isSurfaceMeshGenerated() ) {
    				MeshDrawer meshDrawer = particleDrawer.getSurfaceMeshDrawer();
    				meshModel = meshDrawer.getModel();
    				String filePath = particleDrawer.getModel().getFilePath();
       				isSupported = true;
       				defaultFilePath = filePath;
    			}
    			
    		}
        	
    		// 出力ファイル
    		if ( isSTL ) {
    			// The extension is appended to the full source path, e.g. "/d/a.vtk" gives
    			// "/d/a.vtk.stl"; for unsupported models this path is built but never used.
    			defaultFilePath = defaultFilePath + ".stl";
    		}
    		else {
    			defaultFilePath = defaultFilePath + ".pch";
    		}

    		
    		if ( isSupported ) {
            	File defaultFile = new File( defaultFilePath );
            	
            	String extension = _rm.getString( "extension.stl.name" );
            	String description = _rm.getString( "extension.stl.description" );
            	if ( !isSTL ) {
                	extension = _rm.getString( "extension.pch.name" );
                	description = _rm.getString( "extension.pch.description" );
            	}
            	
            	// A single filter restricted to the chosen format's extension, with the
            	// description taken from the resources.
            	ExtensionFileFilter[] filters = {
            			new ExtensionFileFilter( true )
            	};
            	filters[0].setExtensions( extension, true );
            	filters[0].setDescription( description );
            	    	
            	// A null result means the user closed the dialog without choosing a file, and
            	// nothing is written.
            	File file = _viewControlListener.showSaveFileDialog( null, defaultFile, filters );
            	if ( file != null ) {
                	float[] coords = meshModel.getCoords();
                	int[] connectivity = meshModel.getConnectivityOfSurfaceMesh();
                	
                	if ( isSTL ) {
                	    // STLとして出力
                		boolean toNormalize = true;
                		// STL needs one normal per triangle, so normals are computed from the same
                		// coordinates and surface connectivity that are written, normalized to
                		// unit length.
                		float[] normals = ComputeNormalVectorOfTriangles.getNormalVector( coords, connectivity, toNormalize );
                    	// STL output is always binary here; there is no ASCII path.
                    	boolean toSaveAsBinary = true;
                    	StlFileWriter stlFileWriter = new StlFileWriter( file, coords, connectivity, normals, toSaveAsBinary );
                    	stlFileWriter.write();
                	}
                	else {
                        // PCHとして出力
                    	PchFileWriter pchFileWriter = new PchFileWriter( file, coords, connectivity );
                    	pchFileWriter.write();
                	}
            		
            	}
    			
    		}
    		else {
    		    // The message names the model type; for a drawer type or element type with no
    		    // label, the string concatenation writes "null".
    		    String labelModelType = toModelTypeLabel( modelDrawer );
    		    String message = _rm.getString( "error.export.unsupported.message" ) + " : " + labelModelType;
    		    String title = _rm.getString( "error.export.unsupported.title" );
    		    _viewControlListener.showErrorMessageDialog( message, title );
    			
    		}
			

		}
		
		
	
	}
	

	/**
	 * モデルタイプに対するラベルを表現する文字列を取得します。
	 * 
	 * @param modelDrawer モデル
	 * @return モデルタイプに対するラベルを表現する文字列
	 */
   	private String toModelTypeLabel( ModelDrawer modelDrawer ) {
        
	    // Stays null for a null drawer, a drawer that is neither particle nor mesh, or a mesh
	    // element type not listed below.
	    String label = null;
	    
	    if ( modelDrawer != null ) {
	        if ( modelDrawer instanceof ParticleDrawer ) {
	        	label = _rm.getString( "modelType.particle" );
	        }
	        else if ( modelDrawer instanceof MeshDrawer ) {
		        MeshDrawer meshDrawer = (MeshDrawer) modelDrawer;
		        MeshModel meshModel = meshDrawer.getModel();
		        int elementType = meshModel.getElementType();
		        if ( elementType == 10 ) {
		        	label = _rm.getString( "modelType.triangle" );
		        }
		        else if ( elementType == 20 ) {
		        	label = _rm.getString( "modelType.quadrangle" );
		        }
		        else if ( elementType == 30 ) {
		        	label = _rm.getString( "modelType.tetrahedron" );
		        }
		        else if ( elementType == 50 ) {
		        	label = _rm.getString( "modelType.tetrahedronSecondOrder" );
		        }
		        else if ( elementType == 40 ) {
		        	label = _rm.getString( "modelType.hexahedron" );
		        }
		        else if ( elementType == 60 ) {
		        	label = _rm.getString( "modelType.hexahedronSecondOrder" );
		        }
	        }
	    }
	    
	    return ( label );
	}
   

   /**
    * 与えられたラベル配列の配列から、重複する項目のないラベル配列を作成します。
    * 
    * @param labels ラベル配列群
    * @return 重複する項目のないラベル配列
    */
   public static String[] reduceLabels( String[][] labels ) {
	   
	   // Returns null when labels is null or when all inner arrays are null or empty, never an
	   // empty array.
	   String[] labelsReduce = null;
	   
	   if ( labels != null ) {
	       ArrayList<String> listLabels = new ArrayList<String>();
	       for ( int i = 0; i < labels.length; i++ ) {
		       if ( labels[i] != null ) {
		           for ( int j = 0; j < labels[i].length; j++ ) {
			           // Keeps first-seen order while skipping repeats, e.g.
			           // {{"x","y"},null,{"y","z"}} gives {"x","y","z"}; contains() makes this
			           // quadratic in the number of labels.
			           if ( !listLabels.contains( labels[i][j] ) ) {
			              listLabels.add( labels[i][j] );
			           }
		           }
		       }
	       }
	       if ( listLabels.size() > 0 ) {
	           labelsReduce = new String[listLabels.size()];
		       for ( int i = 0; i < listLabels.size(); i++ ) {
		    	  labelsReduce[i] = listLabels.get( i );
		       }
		
	       }
	   }
	   
	   return ( labelsReduce );
   }

   
   /**
    * 与えられたラベル群に従って値整数値配列を簡略化します。
    * 
    * @param labelsReduce ラベル群
    * @param labels 値整数値ラベル群
    * @param variablesInt 値整数値配列
    * @return 整理された整数値配列
    */
   public static int[][] reduceVariablesInt( String[] labelsReduce, String[][] labels, int[][][] variablesInt ) {
	   
	   // labels[i][j] names the variable whose values are variablesInt[i][j], so the two nested
	   // arrays must have matching shapes.
	   int[][] variablesIntReduce = null;
	   
	   if ( labelsReduce != null && labels != null && variablesInt != null ) {
            // One list of distinct values per reduced label; labels not in labelsReduce get no
            // list and their values are skipped.
            HashMap<String, ArrayList<Integer>> setVariablesInt = new HashMap<String, ArrayList<Integer>>();
            for ( int i = 0; i < labelsReduce.length; i++ ) {
           	    setVariablesInt.put( labelsReduce[i], new ArrayList<Integer>() );
            }
            for ( int i = 0; i < labels.length; i++  ) {
               if ( labels[i] != null ) {
	               for ( int j = 0; j < labels[i].length; j++ ) {
	           	       ArrayList<Integer> tmpList = setVariablesInt.get( labels[i][j] );
	           	       int[] tmpArray = variablesInt[i][j];
	           	       if ( tmpList != null && tmpArray != null ) {
		           	       for ( int k = 0; k < tmpArray.length; k++ ) {
		           	    	   if ( !tmpList.contains( tmpArray[k] ) ) {
		           	    		   // Values are collected in first-seen order up to the cap, e.g.
		           	    		   // with the cap of 12, a 13th distinct value for a label is
		           	    		   // never added.
		           	    		   if ( tmpList.size() < ( MAX_NUMBER_OF_INT_VALUES_FOR_TRANSPARENT_VIEW ) ) {
		           	    		       tmpList.add( tmpArray[k] );
		           	    		   }
		           	    	   }
		           	    	   // Leaves the scan of this value array once the cap is reached;
		           	    	   // other arrays for the same label are still visited but add nothing
		           	    	   // new.
		           	    	   if ( tmpList.size() >= ( MAX_NUMBER_OF_INT_VALUES_FOR_TRANSPARENT_VIEW ) ) {
		           	    		   // 多すぎるので終了する
		           	    		   break;
		           	    	   }
		           	       }
	           	       }
	               }
               }
            }
            // Result rows line up with labelsReduce by index; a label with no collected values
            // gets a null row.
            variablesIntReduce = new int[setVariablesInt.size()][]; 
            for ( int i = 0; i < labelsReduce.length; i++ ) {
           	    ArrayList<Integer> tmpList = setVariablesInt.get( labelsReduce[i] );
           	    if ( tmpList != null && tmpList.size() > 0 ) {
           		    int[] tmpArray = new int[tmpList.size()];
           		    for ( int j = 0; j < tmpList.size(); j++ ) {
           			    tmpArray[j] = tmpList.get( j );
           		    }
           		    // 昇順でソート
           		    for ( int j1 = 0; j1 < tmpArray.length; j1++ ) {
           			    for ( int j2 = j1 + 1; j2 < tmpArray.length; j2++ ) {
           				    if ( tmpArray[j1] > tmpArray[j2] ) {
           					    int tmp = tmpArray[j1];
           					    tmpArray[j1] = tmpArray[j2];
           					    tmpArray[j2] = tmp;
           				    }
           			    }
           		    }
           		    variablesIntReduce[i] = tmpArray;
           	    }
           	    else {
           		    variablesIntReduce[i] = null;
           	    }
            }
	   }

	   return ( variablesIntReduce );
	   
   }
   
   
   /**
    * 粒子履歴データ形式でデータを出力します。<br>
    * StringBufferにデータを追記していきます。
    * 
    * @param modelDrawers モデル群
    * @param particleIDForHistory 指定された粒子IDのデータをすべて出力します．
    * @param sbParticleHistory 出力対象バッファ
    * @param toPrintItemLabels 項目名を出力する場合は<code>true</code>
    */
   public static void extractParticleData( ModelDrawer[] modelDrawers, 
		                            int particleIDForHistory, 
		                            StringBuffer sbParticleHistory, 
		                            boolean toPrintItemLabels ) {
       
      
	  // Appends to the caller's buffer: an optional comma-separated header of raw labels, then one
	  // comma-separated row of the particle's values, with no line end after the values.
	  String EOL = Common.EOL;
	  String COMMA = ",";
	  
	  // Coordinates are packed x,y,z per particle, so particle 5 reads indices 15, 16 and 17.
	  int particleIDForHistoryx3 = particleIDForHistory * 3;
	  if ( modelDrawers != null && modelDrawers.length > 0 ) {
    	  

	    // 最初のモデルで検索．
    	ModelDrawer drawer = modelDrawers[0];
    	// Only the first drawer is read; the particle ID indexes that model's arrays directly.
    	String[] labelsRaw = drawer.getLabelsRaw();
    	drawer.getVariablesInt();
    	drawer.getVariablesFloat();
    	float[] coordinates = drawer.getModel().getCoords();

    	if ( labelsRaw != null ) {
    		// 項目名を出力
    		if ( toPrintItemLabels ) {
                for ( int i = 0; i < labelsRaw.length; i++ ) {
                	if ( i != 0 ) {
                        sbParticleHistory.append( COMMA );
                	}
                    sbParticleHistory.append( labelsRaw[i] );
                }	
                sbParticleHistory.append( EOL );
    		}
            for ( int i = 0; i < labelsRaw.length; i++ ) {
            	if ( i != 0 ) {
            		sbParticleHistory.append( COMMA );
            	}
                String label = labelsRaw[i];
                // Coordinate columns are recognised by label and read from the coordinate array,
                // since they are not stored as ordinary variables.
                if ( IOUtil.isCoordinateXLabel( label ) ) {
                	sbParticleHistory.append( coordinates[particleIDForHistoryx3] );
                }
                else if ( IOUtil.isCoordinateYLabel( label ) ) {
                	sbParticleHistory.append( coordinates[particleIDForHistoryx3 + 1] );
                }
                else if ( IOUtil.isCoordinateZLabel( label ) ) {
                	sbParticleHistory.append( coordinates[particleIDForHistoryx3 + 2] );
                }
                else {
	                // A label is looked up both as an integer and as a float variable; a label
	                // found as neither leaves an empty field between the commas.
	                int[] arrayInt = drawer.getVariablesInt( label );
	                float[] arrayFloat = drawer.getVariablesFloat( label );
	    		    if ( arrayInt != null ) {
	    		    	sbParticleHistory.append( arrayInt[particleIDForHistory] );
	    		    }
	    		    if ( arrayFloat != null ) {
	    		    	sbParticleHistory.append( arrayFloat[particleIDForHistory] );
	   		        }
                }
            }    		
    	}
		
	  }
	    
   }
   
   
	/**
	 * モデル情報(numNodesなど)文字列の配列を取得します。<br>
	 * モデル数が多い場合やマルチパートの場合は、要約情報のみを返します。
	 * 
	 * @param modelDrawers 対象ﾓﾃﾞﾙ
	 * @return モデル情報の配列の配列
	 */
	public static String[][][] getModelProperties( ModelDrawer[] modelDrawers ) {
		
	    String[][][] properties = null;
		
		if ( modelDrawers != null ) {
			
			// モデル数が閾値を超える場合は要約のみとする
			boolean toShowOnlySummary = false;
			// More than 100 drawers, e.g. 150, switch the output to a single merged summary
			// instead of one property table per model.
			int threshold = 100;
			if ( modelDrawers.length > threshold ) {
				toShowOnlySummary = true;
			}
			
			// マルチパートの場合も要約のみとする
			if ( FileImporter.isMultiPart( modelDrawers ) ) {

				toShowOnlySummary = true;
			}
			
			if ( !toShowOnlySummary ) {
				properties = new String[modelDrawers.length][][];
				for ( int i = 0; i < modelDrawers.length; i++ ) {
					// In the detailed case the result holds one property table per model, in
					// drawer order.
					properties[i] = modelDrawers[i].getModel().getProperties();
				}
			}
			else {
				properties = getSummaryOfModels( modelDrawers );
			}

		}
		
        return ( properties );

	}
	
   /**
    * 与えられた表示モデル群の情報を要約して返します。<br>
    * モデル数、粒子数・節点数の合計と、各変数の最小値・最大値をまとめます。
    * 
    * @param modelDrawers モデル群
    * @return モデルの要約情報
    */
    public static String[][][] getSummaryOfModels( ModelDrawer[] modelDrawers ) {
    	
    	// Returns a single entry: [0][0] holds item names and [0][1] the matching values, index
    	// for index.
    	String[][][] properties = null;
    	
    	// 粒子数、節点数
    	int nParticles = 0;
    	int nNodes = 0;

    	// 変数名
        ArrayList<String> listLabelsFloat = new ArrayList<String>();
    	// 最小値
        ArrayList<Float> listValuesMinFloat = new ArrayList<Float>();
    	// 最大値
        ArrayList<Float> listValuesMaxFloat = new ArrayList<Float>();
        
    	// 変数名
        ArrayList<String> listLabelsInt = new ArrayList<String>();
    	// 最小値
        ArrayList<Integer> listValuesMinInt = new ArrayList<Integer>();
    	// 最大値
        ArrayList<Integer> listValuesMaxInt = new ArrayList<Integer>();
    	
        
    	// Each model's bounds and variable ranges are merged by label into the running lists, so a
    	// variable shared by several models ends up with its overall min and max.
    	for ( int i = 0; i < modelDrawers.length; i++ ) {

  		    Model model = modelDrawers[i].getModel();

		    //
		    // 領域
		
		    // Min/Max
    		float minX = model.getMinX();
    		float maxX = model.getMaxX();
    		float minY = model.getMinY();
    		float maxY = model.getMaxY();
    		float minZ = model.getMinZ();
    		float maxZ = model.getMaxZ();
    		
       	    String label = null;
		    
    		// Bounds are recorded under fixed names, so coordinates always come first in the float
    		// list and merge across models like any variable.
    		label = "CoordinateX";
    		addMinMaxForFloat( listLabelsFloat, listValuesMinFloat, listValuesMaxFloat, label, minX, maxX );
    		label = "CoordinateY";
    		addMinMaxForFloat( listLabelsFloat, listValuesMinFloat, listValuesMaxFloat, label, minY, maxY );
    		label = "CoordinateZ";
    		addMinMaxForFloat( listLabelsFloat, listValuesMinFloat, listValuesMaxFloat, label, minZ, maxZ );
		
    		//
    		// 粒子, 節点
    		//
		
    		int nP = 0;
    		int nN = 0;

    		String[] labelsFloat = null;
    		String[] labelsInt= null;
		    
    		float[][] valuesFloat = null;
    		int[][] valuesInt = null;

    		// A model is counted as particles or as nodes depending on its class, and its float
    		// and integer variables are read from that type.
    		if ( model instanceof ParticleModel ) {
    			ParticleModel particleModel = (ParticleModel) model;
        		nP = particleModel.getNumParticles();
    			nParticles += nP;
    			labelsFloat = particleModel.getLabelsFloat();
    			labelsInt = particleModel.getLabelsInt();
    			valuesFloat = particleModel.getValuesFloat();
    			valuesInt = particleModel.getValuesInt();
    		}
    		if ( model instanceof MeshModel ) {
    			MeshModel meshModel = (MeshModel) model;
        		nN = meshModel.getNumNodes();
    			nNodes += nN;
    			labelsFloat = meshModel.getLabelsFloat();
    			labelsInt = meshModel.getLabelsInt();
    			valuesFloat = meshModel.getValuesFloat();
    			valuesInt = meshModel.getValuesInt();
    		}
    		
    		// 小数点変数
		    if ( labelsFloat != null && valuesFloat != null ) {
     		    for ( int itemID = 0; itemID < labelsFloat.length; itemID++ ) {
            	    // Starting from the infinities means any real value replaces them; a variable
            	    // with no values keeps +infinity as min and -infinity as max.
            	    float min = Float.POSITIVE_INFINITY;
            	    float max = Float.NEGATIVE_INFINITY;
            	    for ( int iP = 0; iP < valuesFloat[itemID].length; iP++ ) {
                	    float value = valuesFloat[itemID][iP];
                        if ( min > value ) {
                        	min = value;
                        }
                        if ( max < value ) {
                        	max = value;
                        }
            	    }
            	    label = labelsFloat[itemID];
            	    
            	    addMinMaxForFloat( listLabelsFloat, listValuesMinFloat, listValuesMaxFloat, label, min, max );
            	    
     		    }
		    }
		    
    		
    		
    		// 整数変数
		    if ( labelsInt != null && valuesInt != null ) {
     		    for ( int itemID = 0; itemID < labelsInt.length; itemID++ ) {
     		    	// Same scan for integers, starting from the extreme int values so the first
     		    	// value always replaces both.
     		    	int min = Integer.MAX_VALUE;
     		    	int max = Integer.MIN_VALUE;
            	    for ( int iP = 0; iP < valuesInt[itemID].length; iP++ ) {
                	    int value = valuesInt[itemID][iP];
                        if ( min > value ) {
                        	min = value;
                        }
                        if ( max < value ) {
                        	max = value;
                        }
            	    }
            	    label = labelsInt[itemID];
            	    
            	    addMinMaxForInt( listLabelsInt, listValuesMinInt, listValuesMaxInt, label, min, max );
     		    }
		    }
		    
    	}

    	// 変数設定アイテム
    	ArrayList<String> listItemName = new ArrayList<String>();
    	ArrayList<String> listItemData = new ArrayList<String>();

        // モデル数情報
    	{
    		// Model count is always listed; particle and node totals follow only when non-zero.
    		listItemName.add( "NumModels" );
    		listItemData.add( Integer.toString( modelDrawers.length ) );
    	}
    	
        // 粒子数及び節点数
    	{
    		if ( nParticles > 0 ) {
        		listItemName.add( "NumParticles" );
        		listItemData.add( Integer.toString( nParticles ) );
        	}
    		if ( nNodes > 0 ) {
        		listItemName.add( "NumNodes" );
        		listItemData.add( Integer.toString( nNodes ) );
        	}
    	}
    	

    	// 浮動小数点数
    	
    	if ( listLabelsFloat.size() > 0 ) {
    		for ( int i = 0; i < listLabelsFloat.size(); i++ ) {
    			String tmpLabel = listLabelsFloat.get( i );
    			float tmpMin = listValuesMinFloat.get( i );
    			float tmpMax = listValuesMaxFloat.get( i );
    			listItemName.add( tmpLabel );
    			// Float entries list coordinates first, then variables in first-seen order, each
    			// formatted as a min/max pair.
    			listItemData.add( Common.formatFloatMinMax( tmpMin, tmpMax ) );
    		}
    	}
    	
    	// 整数値
    	if ( listLabelsInt.size() > 0 ) {
    		for ( int i = 0; i < listLabelsInt.size(); i++ ) {
    			String tmpLabel = listLabelsInt.get( i );
    			int tmpMin = listValuesMinInt.get( i );
    			int tmpMax = listValuesMaxInt.get( i );
    			listItemName.add( tmpLabel );
    			listItemData.add( Common.formatIntMinMax( tmpMin, tmpMax ) );
    		}
    	}
    	    	
    	properties = new String[1][2][];
    	properties[0][0] = Common.toStringArray( listItemName );
    	properties[0][1] = Common.toStringArray( listItemData );

    	return( properties );

    }

   
    
    /**
     * Merges a float range into parallel lists keyed by label: an existing label widens its stored
     * range, a new one is appended. For example, stored P = [0,5] merged with [-2,3] becomes
     * [-2,5].
     */
    private static void addMinMaxForFloat( 
    		ArrayList<String> listLabels,
    		ArrayList<Float> listValuesMin,
    		ArrayList<Float> listValuesMax,
	        String label, 
	        float min, 
	        float max ) {
    	
    	boolean flgMatched = false;
    	for ( int i = 0; i < listLabels.size(); i++ ) {
    		String tmpLabel = listLabels.get( i );
    		// Labels are matched exactly, case included; the first match is updated and the search
    		// ends.
    		if ( label.equals( tmpLabel ) ) {
    			flgMatched = true;
    			// Min と Maxを更新
    			float tmpMin = listValuesMin.get( i );
    			float tmpMax = listValuesMax.get( i );
    			
    			if ( tmpMin > min ) { 
    				listValuesMin.set( i, min );
    			}
    			if ( tmpMax < max ) {
    				listValuesMax.set( i, max );
    			}
    			break;
    		}
    	}
    	if ( !flgMatched ) {
    		// 新規設定
    		listLabels.add( label );
    		listValuesMin.add( min );
    		listValuesMax.add( max );
    	}
    	
    }

    
    /**
     * Integer twin of addMinMaxForFloat: same parallel-list merge by exact label, widening min and
     * max.
     */
    private static void addMinMaxForInt( 
    		ArrayList<String> listLabels,
    		ArrayList<Integer> listValuesMin,
    		ArrayList<Integer> listValuesMax,
	        String label, 
	        int min, 
	        int max ) {
    	
    	boolean flgMatched = false;
    	for ( int i = 0; i < listLabels.size(); i++ ) {
    		String tmpLabel = listLabels.get( i );
    		if ( label.equals( tmpLabel ) ) {
    			flgMatched = true;
    			// Min と Maxを更新
    			int tmpMin = listValuesMin.get( i );
    			int tmpMax = listValuesMax.get( i );
    			
    			if ( tmpMin > min ) { 
    				listValuesMin.set( i, min );
    			}
    			if ( tmpMax < max ) {
    				listValuesMax.set( i, max );
    			}
    			break;
    		}
    	}
    	if ( !flgMatched ) {
    		// 新規設定
    		listLabels.add( label );
    		listValuesMin.add( min );
    		listValuesMax.add( max );
    	}
    	
    }

	
	
	/**
	 * 指定されたモデルの粒子間距離を設定し、表面粒子を抽出し直します。
	 * 
	 * @param modelDrawers 対象モデル群
	 * @param distance 設定値
	 * @param monitorDialog モニターダイアログ
	 * @return 粒子間距離を適切に設定できた場合は<code>true</code>、さもなくば<code>false</code>
	 */
	public static boolean setParticleDistance( ModelDrawer[] modelDrawers, float distance, MonitorDialog monitorDialog ) {

		// Stays false for null or empty input and if any exception is thrown; the catch below
		// swallows it and returns false.
		boolean isSuccess = false;
		
		try {
			
			if ( modelDrawers != null && modelDrawers.length > 0 ) {
				
				
			    int nModels = modelDrawers.length;


				// Multi-part models are treated as one body: all parts go into one extractor so
				// surface detection can see particles of neighbouring parts.
				boolean flgMultiPart = FileImporter.isMultiPart( modelDrawers );
				if ( flgMultiPart ) {
					
					// マルチパートの場合は、すべてのモデルの粒子をまとめて一つのデータとして表面粒子を抽出する
					
					float[][] coords = new float[nModels][];
					byte[][] normals = new byte[nModels][];
					byte[][] surfaceLevels = new byte[nModels][];
					
				    for ( int i = 0; i < nModels; i++ ) {

				    	ModelDrawer drawer = modelDrawers[i];

				        Model model = drawer.getModel();

					    coords[i] = model.getCoords();
					    normals[i] = model.getNormals();
					    surfaceLevels[i] = model.getSurfaceLevels();
				    }
				    
				    ParticleSurfaceExtractor particleSurfaceExtractor = new ParticleSurfaceExtractor( coords, surfaceLevels, normals );
				    boolean toUseDistance = true;
                    ParticleSurfaceExtractExecuter executer = new ParticleSurfaceExtractExecuter( particleSurfaceExtractor, 3, distance, toUseDistance );
    		        while ( executer.isAlive() ) {
        				// A cancel stops the wait and asks the executer to stop, but the distance
        				// is still set on every model and true is returned.
        				if ( monitorDialog != null && monitorDialog.isCanceled() ) {
        					executer.cancel();
    					    break;
    				    }
        			    if ( monitorDialog != null ) {
        				    float tmpProgress1 = executer.getProgress();
     				        // In the multi-part case there is one extraction, so its progress is
     				        // shown directly.
     				        monitorDialog.setProgress( tmpProgress1 );
        			    }
        			    try {
        				    // Polls every 1 ms; an interrupt is only printed.
        				    Thread.sleep( 1 );
           			    }
        			    catch ( Exception e ) {
            				e.printStackTrace();
        			    }
       			    }
				    
   			        // The new distance is stored on each part after extraction, whatever the
   			        // extraction's outcome.
   			        for ( int i = 0; i < nModels; i++ ) {

   				        ModelDrawer drawer = modelDrawers[i];

   				        Model model = drawer.getModel();

   				        model.setDistance( distance );
   			        }

				    
				    isSuccess = true;
					
				}
				else {

				    for ( int i = 0; i < nModels; i++ ) {

				    	ModelDrawer drawer = modelDrawers[i];

				        Model model = drawer.getModel();

					    float[] coords = model.getCoords();
					    byte[] normals = model.getNormals();
					    byte[] surfaceLevels = model.getSurfaceLevels();
					    // A model missing coordinates, normals or surface levels is skipped and
					    // keeps its old distance.
					    if ( coords != null && normals != null && surfaceLevels != null ) {

						    ParticleSurfaceExtractor particleSurfaceExtractor = new ParticleSurfaceExtractor( coords, surfaceLevels, normals );
						    boolean toUseDistance = true;


						    ParticleSurfaceExtractExecuter executer = new ParticleSurfaceExtractExecuter( particleSurfaceExtractor, 3, distance, toUseDistance );
       		                float tmpProgress1;
      			            while ( executer.isAlive() ) {
    				            if ( monitorDialog != null && monitorDialog.isCanceled() ) {
    					            executer.cancel();
    					            break;
    				            }
    				            if ( monitorDialog != null ) {
    					            tmpProgress1 = executer.getProgress();
    					            // Overall progress spreads models evenly, e.g. model i = 1 of
    					            // 4 at half done gives (1 + 0.5) / 4 = 0.375.
    					            float tmpProgress2 = ( i + tmpProgress1 ) / nModels;
    					            monitorDialog.setProgress( tmpProgress2 );
    				            }
    				            try {
    				    	        Thread.sleep( 1 );
       			                }
    				            catch ( Exception e ) {
    					            e.printStackTrace();
    				            }
   			                }

   			                // Set after the wait ends, including after a cancel; a cancel also
   			                // ends only this model's wait, and later models are still processed.
   			                model.setDistance( distance );
   				        }

				    }
					
				    
				    isSuccess = true;
				}
				
			}
		}
		catch ( Exception e ) {
			// nothing to do
		}

		
		return ( isSuccess );

		
	}


	/**
	 * 指定された粒子モデルに対して表面を推定して、サーフェスメッシュを生成します。<br>
	 * 本メソッドの時点では表面粒子の推定は行われているものとします。
	 * 
	 * @param modelDrawers モデル群
	 * @param monitorDialog 進捗モニタダイアログ
	 * @param toUseCacheFile キャッシュファイルを考慮する場合は<code>true</code>、さもなくば<code>false</code>
	 * @return 粒子のすべての表面メッシュの生成に成功した場合は<code>true</code>、さもなくば<code>false</code>
	 */
	public boolean generateMeshForParticleModel( ModelDrawer[] modelDrawers, MonitorDialog monitorDialog, boolean toUseCacheFile ) {

        
        // Stays true unless a cancel or a failed executer ends the loop early.
        boolean isSuccess = true;
        
        _logger.info( "Start generating mesh for particle models." );

		// 粒子モデルに対して表面メッシュを作成し，付加
 		if ( modelDrawers != null && modelDrawers.length > 0 ) {

 			
 			// Meshes are collected per drawer index first; slots for non-particle drawers stay
 			// null.
 			MeshDrawer[] meshDrawers = new MeshDrawer[modelDrawers.length];
 			for ( int i = 0; i < modelDrawers.length; i++ ) {
 				ModelDrawer drawer = modelDrawers[i];
            	if ( drawer instanceof ParticleDrawer ) {
            		ParticleDrawer particleDrawer = (ParticleDrawer) drawer;
   				    ParticleModel particleModel = particleDrawer.getModel();
    				String filePath = particleModel.getFilePath();
    				File file = new File( filePath );
    				String fileName = file.getName();
    				    
    				MeshModel modelOutput = new MeshModel();
    				// The executer fills modelOutput in the background; the result is only used
    				// once the thread ends and isSuccess() is true.
    				GenerateMeshForParticleModelExecuter executer = new GenerateMeshForParticleModelExecuter( particleModel, modelOutput, toUseCacheFile );
    				
    				if ( monitorDialog != null ) {
						monitorDialog.setMessage1( filePath );
						monitorDialog.setMessage2( fileName );
    				}
					
    				// After a cancel the loop keeps waiting until the thread ends, calling
    				// cancel() on each poll.
    				boolean isCanceld = false;
            		while ( executer.isAlive() ) {
        				if ( monitorDialog != null && monitorDialog.isCanceled() ) {

        					/////////////////////
        					// キャンセル処理
        					/////////////////////

        					isCanceld = true;
        					executer.cancel();
        				}
    			        try {
    			            Thread.sleep( 1 );
    			        }
        			    catch ( Exception e ) {
    		    	        e.printStackTrace();
    		            }
    		        }

					
        	        if ( isCanceld ) {
        		
        		        // キャンセル終了
        		        isSuccess = false;
        		
        	            _logger.info( "Mesh generation canceled : " + filePath );
        	
        	            // Stops at the first cancel; meshes already built are discarded because
        	            // none have been attached yet.
        	            break;
        	
        	        }
        
    			    if ( !executer.isSuccess() ) {
    				    _logger.info( "Failed to generate mesh : " + filePath );
    				    isSuccess = false;
    				    break;
    			    }
    			    
    			    // Wraps the finished mesh for drawing; it is held here and not attached until
    			    // every model has succeeded.
    			    meshDrawers[i] = new MeshDrawer( modelOutput );

            	}

 			}
 			
 			// モデルの変更はすべての分のメッシュが生成できてから行う
            if ( isSuccess ) {
            	// Meshes are attached only when all of them were built, so the models are never
            	// left with surface meshes on some particles but not others.
            	for ( int i = 0; i < modelDrawers.length; i++ ) {
     	            ModelDrawer drawer = modelDrawers[i];

     	            if ( drawer instanceof ParticleDrawer ) {
    		            ParticleDrawer particleDrawer = (ParticleDrawer) drawer;
    		            MeshDrawer meshDrawer = meshDrawers[i];
    		            if ( particleDrawer != null && meshDrawer != null ) {
    		               // 表面メッシュを割り付け
    		               particleDrawer.setSurfaceMeshDrawer( meshDrawer );
                        }
    	     	    }
                }
            }
 	     	
 		}
 		
	    _logger.info( "Finish generating mesh for particle models." );

	    return ( isSuccess );
	    
	    
    }
    


	/**
	 * 現在選択中の変数群の値を，線上に沿って補間して保存します。<br>
	 * 粒子形状モデルには対応していないので，メッシュモデルのみ保存します。
	 * 
	 * @param modelDrawers ModelDrawer群
	 * @param file 保存するファイル
	 * @param coordsOfLine 線の座標
	 * @param currentVariableName 現在選択中の変数名
	 * @param toOutputAllVariables すべての変数を保存する場合は<code>true</code>、さもなくば<code>false</code>
	 */
	public void saveValuesAlongLine( ModelDrawer[] modelDrawers, File file, float[] coordsOfLine, String currentVariableName, boolean toOutputAllVariables ) {
		
		// coordsOfLine must hold at least six floats: start point A at 0 to 2 and end point B at 3
		// to 5.
		if ( modelDrawers != null && modelDrawers.length > 0 && file != null && coordsOfLine != null && coordsOfLine.length >= 6 ) {

			_logger.info( "# Start to save values along line" );

			
			boolean isOK = false;

			// 計算に必要なモデルのデータ
			float[] coords = null;
			int[] connectivity = null;
			int[] connectivitySurfaceMesh = null;
			int[] mapSurfaceFaceToGlobalElement = null;
			int[][] mapGlobalNodeToGlobalElement = null;
			int[][] neighborElementIDs = null;
			int elementType = 0;
			float[][] valuesFloat = null;
			String[] labelsFloat = null;
			int nVariables = 0;
			int nNodes = 0;
			int nElements = 0;
			{

				// The first mesh drawer with a supported element type is used; particle drawers
				// are never sampled, and drawers after the chosen mesh are ignored.
				for( int i = 0; i < modelDrawers.length; i++ ) {
					if ( modelDrawers[i] instanceof MeshDrawer ) {
					    MeshDrawer meshDrawer = (MeshDrawer) modelDrawers[i];
					    MeshModel meshModel = meshDrawer.getModel();
					    
					    coords = meshModel.getCoords();
					    connectivity = meshModel.getConnectivity();
					    connectivitySurfaceMesh = meshModel.getConnectivityOfSurfaceMesh();
					    mapSurfaceFaceToGlobalElement = meshModel.getMapSurfaceFaceToGlobalElement();
					    mapGlobalNodeToGlobalElement = meshModel.getMapGlobalNodeToGlobalElement();
					    neighborElementIDs = meshModel.getNeighborOfElements();

					    valuesFloat = meshModel.getValuesFloat();
					    labelsFloat = meshModel.getLabelsFloat();

					    nVariables = valuesFloat.length;
					    nNodes = meshModel.getNumNodes();
					    nElements = meshModel.getNumElements();

					    
					    // モデルの要素タイプを抽出処理用の要素タイプに変換
					    int tmpType = meshModel.getElementType();
					    // Model element types are mapped to the extractor's own codes; any other
					    // type leaves isOK false for that drawer and the search moves on.
					    if ( tmpType == 30 ) {
					    	elementType = 1;
					    	isOK = true;
					    }
					    else if ( tmpType == 50 ) {
					    	elementType = 2;
					    	isOK = true;
					    }
    					else if ( tmpType == 40 ) {

    					    elementType = 10;
 					     	isOK = true;
    					}
    					else if ( tmpType == 60 ) {
 					    	elementType = 20;
 					    	isOK = true;
    					}

					    if ( isOK ) {
						    break;
					    }
					}
				}
			
				// Single-variable mode needs a variable name; without one nothing is computed or
				// written.
				if ( !toOutputAllVariables ) {
					if ( currentVariableName == null ) {
					    isOK = false;
					}
				}
			}
			
			
			// 計算
			
			// 出力対象の変数
			float[][] valuesFloatToOutput = null;
			String[] labelsFloatToOutput = null;
			int nVariablesToOutput = 0;

			double[] positions = null;
			float[][] valuesAlongLineFloat = null;
			
			
			float xA = coordsOfLine[0];
			float yA = coordsOfLine[1];
			float zA = coordsOfLine[2];
			float xB = coordsOfLine[3];
			float yB = coordsOfLine[4];
			float zB = coordsOfLine[5];
			
			if ( isOK ) {

				if ( !toOutputAllVariables ) {
					valuesFloatToOutput = new float[1][];
					labelsFloatToOutput = new String[] {
							currentVariableName
					};
					nVariablesToOutput = 1;
					
					for ( int i = 0; i < nVariables; i++ ) {
						// The name is matched case-insensitively against the float labels; if none
						// matches, the slot stays null and the check below fails the whole save.
						if ( currentVariableName.equalsIgnoreCase( labelsFloat[i] ) ) {
							valuesFloatToOutput[0] = valuesFloat[i];
							break;
						}
					}
				}
				else {
					valuesFloatToOutput = valuesFloat;
					labelsFloatToOutput = labelsFloat;
					nVariablesToOutput = nVariables;
				}
				
				// Passed to the extractor as the ID that marks an absent neighbour element.
				int neighborIDBlank = -1;
			    DataExtractorAlongLine dataExtractorAlongLine = new DataExtractorAlongLine( 
			    		coords, 
			    		connectivity, 
			    		connectivitySurfaceMesh, 
			    		mapSurfaceFaceToGlobalElement, 
			    		neighborElementIDs, 
			    		elementType, 
			    		neighborIDBlank );
			    // The crossing points are computed once and shared by every variable; positions
			    // holds one entry per output row.
			    dataExtractorAlongLine.computePointsCrossingLine( xA, yA, zA, xB, yB, zB );
			    positions = dataExtractorAlongLine.getPositions();
			    
			    valuesAlongLineFloat = new float[nVariablesToOutput][];
				    	
				for ( int i = 0; i < nVariablesToOutput; i++ ) {
			        float[] values = valuesFloatToOutput[i];
			        // 100: 節点値, 200: 要素値
			        int variableType = 0;
			        // A variable is nodal when its length equals the node count and elemental when
			        // it equals the element count. If the two counts are equal it is treated as
			        // nodal. Any other length makes the whole save fail, and so does a current
			        // variable that is not a float one (e.g. MaterialID).
			        if ( values == null ) {
			        	isOK = false;
			        }
			        else if ( values.length == nNodes ) {
			        	variableType = 100;
			        }
			        else if ( values.length == nElements ) {
			        	variableType = 200;
			        }
			        else {
			        	isOK = false;
			        }
			        
			        if ( isOK ) {
                        // The extractor is reused for each variable, so each result must be read
                        // right after its own compute call, before the next variable overwrites
                        // it.
                        dataExtractorAlongLine.computeValuesAlongLine( values, variableType );
                
                        valuesAlongLineFloat[i] = dataExtractorAlongLine.getValuesAlongLineFloat();
			        }
				    
				}
			}
			
			
			// 保存
			if ( isOK ) {

				BufferedWriter bw = null;

				String COMMA = ",";
				String EOL = Common.EOL;
				
    			try {
    				
    				// FileWriter overwrites an existing file; output is CSV in the platform's
    				// default charset.
    				bw = new BufferedWriter( new FileWriter( file ) );
    				
    				StringBuffer sb = new StringBuffer();
    				int nPoints = positions.length;
    				
    				// 開始点・終点座標
    				sb.setLength( 0 );
    				// Layout: a StartOfLine row and an EndOfLine row with x,y,z, a header
    				// "Position" plus the variable labels, then one row per crossing point, e.g. 3
    				// points and 2 variables give 3 rows of 3 columns.
    				sb.append( "StartOfLine" + COMMA + xA + COMMA + yA + COMMA + zA ).append( EOL );
    				sb.append( "EndOfLine" + COMMA + xB + COMMA + yB + COMMA + zB ).append( EOL );
    				
    				bw.write( sb.toString() );
    				
    				sb.setLength( 0 );
    				sb.append( "Position" );
    				for ( int j = 0; j < nVariablesToOutput; j++ ) {
    					sb.append( COMMA ).append( labelsFloatToOutput[j] );
    				}
    				sb.append( EOL );
    				
    				bw.write( sb.toString() );
    				
    				for ( int i = 0; i < nPoints; i++ ) {
    					sb.setLength( 0 );

    					// Each row starts with the point's position along the line, followed by
    					// the variables in header order.
    					sb.append( positions[i] );

    					for ( int j = 0; j < nVariablesToOutput; j++ ) {
    						sb.append( COMMA ).append( valuesAlongLineFloat[j][i] );
    					}
    					
    					sb.append( EOL );
    				
    					bw.write( sb.toString() );
    				}
    			}
    			catch ( Exception e ) {
    				// Any exception during writing marks the save failed; it is only printed and
    				// logged as a failure, with no dialog.
    				isOK = false;
    				e.printStackTrace();
    			}

    			// Closing is a separate step so the writer is also closed after a write error; a
    			// failure to close also marks the save failed.
    			if ( bw != null ) {
    				try {
    					bw.close();
    				}
    				catch ( Exception e ) {
    					isOK = false;
    					e.printStackTrace();
    				}
    			}

			}
			
			// 完了処理

			
			if ( isOK ) {
				// The outcome is only logged; the method returns nothing and shows no dialog.
				_logger.info( "# Finish to save values along line" );
			}
			else {
				_logger.info( "# Failed to save values along line" );
			}

			
		}
			
		
	}
	
}
