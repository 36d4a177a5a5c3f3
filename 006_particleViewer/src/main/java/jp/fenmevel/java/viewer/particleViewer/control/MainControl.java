/*
 * Acts as the hub between three collaborators built in init: ModelControl holds model data,
 * View2DControl owns the Swing window, menus and dialogs, and View3DControl draws in a GL panel.
 * Menu commands arrive as strings in the two action methods and are routed to dialog helpers.
 * Dialog results come back through the listener setters, which update the 3D view, store
 * preferences in UserControl and usually call reDrawView3D. Long jobs (import, mesh generation,
 * particle distance, VTK conversion, movies) are handed to executer objects. Their public *Impl
 * methods disable the window, do the work and enable it again. Command-line arguments are consumed
 * once, on the first call to processArgs that finds the window enabled.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import jp.fenmevel.java.viewer.particleViewer.io.FileImporter;
import jp.fenmevel.java.viewer.particleViewer.io.IOUtil;
import jp.fenmevel.java.viewer.particleViewer.model.MeshModel;
import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.DoubleBarMonitorDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.MonitorDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.RenderMovieDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.SingleBarMonitorDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.StartMovieRenderingDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.render.MeshDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.PartialViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ThresholdViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.VectorArrowConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ConvertVTKExecuter;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;
import jp.fenmevel.java.viewer.particleViewer.util.FileImportExecuter;
import jp.fenmevel.java.viewer.particleViewer.util.GenerateMeshExecuter;
import jp.fenmevel.java.viewer.particleViewer.util.MainControlStarter;
import jp.fenmevel.java.viewer.particleViewer.util.MovieRenderingExecuter;
import jp.fenmevel.java.viewer.particleViewer.util.SetParticleDistanceExecuter;
import jp.fenmevel.java.viewer.particleViewer.util.StartMovieRenderingExecuter;

/**
 * Main controller for controlling model, 2D view, and 3D view.
 */
public class MainControl
 implements StatusLabelListener, View2DEventListener, ViewControlListener,
 ImportFilesListener, StatusObservable, ModelGenerationListener,
 ModelControlListener, PartialViewConfigurationListener, ValueCalculationListener {

  /**
   * Command-line switches read by processArgs. The three import options choose how every remaining
   * file argument is imported. The threshold option takes "=and" or "=or" appended, for example
   * "-thresholdViewLogicalOperation=OR".
   */
  public static final String OPTION_IMPORT_REGULAR = "-importRegular";
  public static final String OPTION_IMPORT_DYNAMITC_ANALYSIS = "-importDynamicAnalysis";
  public static final String OPTION_IMPORT_MODEL_LIST_DIALOG = "-importModeListDialog";
  public static final String OPTION_THRESHOLD_VIEW_LOGICAL_OPERATION = "-thresholdViewLogicalOperation";

  /**
   * Static, so it applies to every instance in the JVM. When true, exit() disposes the window and
   * ends the process. reboot() disposes the window whatever its value.
   */
  private static boolean _isStandAloneMode = true;

  private Logger _logger;

  /**
   * The three collaborators created in init. Nearly every public method of this class forwards to
   * one of them.
   */
  private ModelControl  _modelControl;
  private View2DControl _view2DControl;
  private View3DControl _view3DControl;

  private ResourceManager _rm;

  /**
   * Progress marker read through getStatus: 0 while init runs, 1 once construction ends, 10 after
   * start() shows the window, and 99 after exit() or reboot().
   */
  private int _status;

  /**
   * Arguments waiting to be consumed by processArgs. The field is set to null after processing, so
   * later calls to processArgs do nothing.
   */
  private String[] _args;

  /**
   * Static switch for the advanced menu items. setValueCalculationManager returns at once while it
   * is false.
   */
  private static boolean _enableAdvanceFunctions = false;

  /**
   * @param args
   *          command line arguments.
   */
  public MainControl(String[] args) {
    // Same as MainControl(args, true): the drag-and-drop handler is enabled and a
    // MainControlStarter is created.
    init(args, true);
  }

  /**
   * With toStart false, the window is built without a drag-and-drop transfer handler and no
   * MainControlStarter is created.
   */
  public MainControl(String[] args,
                     boolean toStart) {
    init(args, toStart);
  }

  /**
   * Being static, the flag affects every instance, and it is read only when exit() runs.
   */
  public static void setIsStandAloneMode(boolean flg) {
    _isStandAloneMode = flg;
  }

  /**
   * Order matters. View3DControl is created first because View2DControl is given its GL panel.
   * Saved fonts, point styles and colours are applied only after both controls exist, since
   * setFont and setColor forward to the 3D view and setFont redraws it.
   */
  private void init(String[] args,
                    boolean toStart) {
    _status = 0;

    _logger = Logger.getLogger(this.getClass().getName());
    _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
    // Touches the preference singleton before the controls and the style restores below read it.
    UserControl.getInstance();

    _args = args;

    _rm = ResourceManager.getInstance();

    _modelControl = new ModelControl(this);

    _view3DControl = new View3DControl(this, this, this);

    // Drag-and-drop import is wired only for instances that will be started.
    boolean toEnableDnDTransferHandler = toStart;

    _view2DControl = new View2DControl(this, this, this, _view3DControl
      .getGLJPanel(), toEnableDnDTransferHandler);

    // Applies the current static advance flag to the new window's menus. This matters after a
    // reboot, when the flag is already set.
    _view2DControl.setEnabledAdvanceFunctionMenuItems();

    setInitialFontAndPointStyle();
    setInitialColors();

    // The starter gets this instance; status 1 is set only after its constructor returns.
    if (toStart) {
      new MainControlStarter(this);
    }

    _status = 1;
  }

  /**
   * Point styles are restored only when the user chose to save them, and only for a stored style
   * that is non-null with a positive size. For example, a stored style with size 0 leaves the
   * view's default. Fonts are always passed on, but setFont skips a null font.
   */
  private void setInitialFontAndPointStyle() {
    UserControl userControl = UserControl.getInstance();

    if (userControl.getDoSavePointStyle()) {
      String pointStyleRegular = userControl.getPointStyleRegular();
      String pointStyleSpecial = userControl.getPointStyleSpecial();
      int pointSizeRegular = userControl.getPointSizeRegular();
      int pointSizeSpecial = userControl.getPointSizeSpecial();

      if (pointStyleRegular != null && pointSizeRegular > 0) {
        _view3DControl.setPoinstStyleRegular(pointStyleRegular,
          pointSizeRegular);
      }

      if (pointStyleSpecial != null && pointSizeSpecial > 0) {
        _view3DControl.setPoinstStyleSpecial(pointStyleSpecial,
          pointSizeSpecial);
      }
    }

    // Going through setFont also writes the same font back into UserControl and redraws the 3D
    // view.
    setFont("dialog.fontChooser.target.variableName", userControl.getFontForVariableName());
    setFont("dialog.fontChooser.target.colorBar", userControl.getFontForColorBar());
    setFont("dialog.fontChooser.target.axisLabel", userControl.getFontForAxisLabel());
  }

  /**
   * Each stored int array is turned into a Color by Common.getColorFromIntArray. A null result
   * leaves that view colour at its default. setColor both pushes the colour to the 3D view and
   * stores it again in UserControl.
   */
  private void setInitialColors() {
    UserControl userControl = UserControl.getInstance();
    int[] colorArray = null;
    Color color = null;

    colorArray = userControl.getColorForBackGround();
    color = Common.getColorFromIntArray(colorArray);
    if (color != null) {
      setColor("color.backGround", color);
    }
    colorArray = userControl.getColorForLowerBound();
    color = Common.getColorFromIntArray(colorArray);
    if (color != null) {
      setColor("color.lowerBound", color);
    }
    colorArray = userControl.getColorForUpperBound();
    color = Common.getColorFromIntArray(colorArray);
    if (color != null) {
      setColor("color.upperBound", color);
    }
    colorArray = userControl.getColorForParticle();
    color = Common.getColorFromIntArray(colorArray);
    if (color != null) {
      setColor("color.particle", color);
    }
    colorArray = userControl.getColorForNode();
    color = Common.getColorFromIntArray(colorArray);
    if (color != null) {
      setColor("color.node", color);
    }
    colorArray = userControl.getColorForEdge();
    color = Common.getColorFromIntArray(colorArray);
    if (color != null) {
      setColor("color.edge", color);
    }
    colorArray = userControl.getColorForFace();
    color = Common.getColorFromIntArray(colorArray);
    if (color != null) {
      setColor("color.face", color);
    }
  }

  /**
   * start application
   */
  public void start() {
    // The window is shown before the arguments are processed, and status becomes 10 in between.
    _view2DControl.setVisible(true);

    _status = 10;

    // Does nothing if the window is still disabled; processArgs runs again from setEnabled.
    processArgs();

    // The recent-files menu is filled from UserControl after any command-line imports have been
    // requested.
    updateRecentFileList();
  }

  /**
   * Process arguments from command line.
   */
  private void processArgs() {
    // Acts only when the window is enabled and unconsumed arguments remain, so both start() and
    // setEnabled can call it. Regular import is the default mode.
    if (_view2DControl.isEnabled() && _args != null && _args.length > 0) {
      boolean importRegular = true;
      boolean importDynamicAnalysis = false;
      boolean importModeListDialog = false;

      ArrayList<String> listFilePaths = new ArrayList<String>();

      // Options and paths may be mixed in any order, and the last import option seen decides the
      // mode for all files. For example, "a.dat -importDynamicAnalysis b.dat" imports as dynamic
      // analysis with the paths [a.dat, b.dat].
      for (int i = 0; i < _args.length; i++) {
        String arg = _args[i];

        // Matched by prefix, then compared with "=and" and "=or" ignoring case (and gives mode 10,
        // or gives mode 20). Any other argument with this prefix, such as the bare option, is only
        // logged as unknown and leaves the mode unchanged.
        if (arg.startsWith(OPTION_THRESHOLD_VIEW_LOGICAL_OPERATION)) {
          String optionAnd = OPTION_THRESHOLD_VIEW_LOGICAL_OPERATION + "=and";
          String optionOr = OPTION_THRESHOLD_VIEW_LOGICAL_OPERATION + "=or";

          if (arg.equalsIgnoreCase(optionAnd)) {
            ThresholdViewConfiguration
              .setLogicalOperationMode(10);
            _logger.info("Threshold view logical operation mode : and");
          } else if (arg.equalsIgnoreCase(optionOr)) {
            ThresholdViewConfiguration
              .setLogicalOperationMode(20);
            _logger.info("Threshold view logical operation mode : or");
          } else {
            _logger.info("Threshold view logical operation mode : unknown : "
              + arg);
          }
        } else if (arg.equals(OPTION_IMPORT_REGULAR)) {
          // Import options are compared case-sensitively, unlike the threshold option.
          importRegular = true;
          importDynamicAnalysis = false;
          importModeListDialog = false;
        } else if (arg.equals(OPTION_IMPORT_DYNAMITC_ANALYSIS)) {
          importRegular = false;
          importDynamicAnalysis = true;
          importModeListDialog = false;
        } else if (arg.equals(OPTION_IMPORT_MODEL_LIST_DIALOG)) {
          importRegular = false;
          importDynamicAnalysis = false;
          importModeListDialog = true;
        } else {
          // Any argument not recognised as an option is treated as a file path, including a
          // misspelled option.
          listFilePaths.add(arg);
        }
      }

      // Without file paths the mode options have no effect. The dynamic and model-list imports
      // read filePaths[0], which is present here because the list is non-empty.
      if (listFilePaths.size() > 0) {
        String[] filePaths = Common.toStringArray(listFilePaths);

        if (importRegular) {
          importFiles(filePaths);
        } else if (importDynamicAnalysis) {
          importDynamicAnalysisResultFiles(filePaths);
        } else if (importModeListDialog) {
          importMultiFilesWithModeListDialog(filePaths);
        }
      }

      // Clearing the arguments makes processing one-shot. importFilesImpl calls setEnabled(true),
      // which re-enters processArgs, and that call must not import the same files again.
      _args = null;
    }
  }

  /**
   * Return status of the main class
   * 
   * @return status
   */
  @Override
  public int getStatus() {
    return _status;
  }

  /**
   * Exit application
   */
  public void exit() {
    // Window position and preferences are saved first, so they persist whether or not the process
    // ends below.
    _view2DControl.saveWindowPosition();

    UserControl.getInstance().saveProperties();

    _logger.info("Exit program.");

    // Outside stand-alone mode the window is not disposed and the process goes on, but preferences
    // are still saved and the status still becomes 99. In stand-alone mode the process ends.
    _status = 99;

    if (_isStandAloneMode) {
      _view2DControl.dispose();
      System.exit(0);
    }
  }

  /**
   * Closes this window and opens a fresh one, as the program's start does. The licence was checked
   * when this process started, and the advance flag is static, so it carries over.
   */
  private void reboot() {
    // Saves the same state as exit(), but always disposes the window and leaves the JVM running.
    // The new instance gets no arguments, so command-line imports are not repeated.
    _view2DControl.saveWindowPosition();
    UserControl.getInstance().saveProperties();
    _view2DControl.dispose();
    _status = 99;
    // The new instance is not stored here. Its constructor, with toStart true, passes it to a
    // MainControlStarter.
    new MainControl(new String[0]);
  }

  /**
   * set enabled of implemented but inaccessible menu items
   * 
   * @param isEnabled
   */
  public void setEnabledAdvanceFunctionMenuItems(boolean isEnabled) {
    // The static flag is set first because the menu refresh that follows reads it.
    setEnabledAdvanceFunctions(isEnabled);
    _view2DControl.setEnabledAdvanceFunctionMenuItems();
  }

  /**
   * 
   * @param isEnabled
   */
  public static void setEnabledAdvanceFunctions(boolean isEnabled) {
    // Changes only the flag. Menus already built are refreshed only through
    // setEnabledAdvanceFunctionMenuItems.
    _enableAdvanceFunctions = isEnabled;
  }

  /**
   * Return state of partially accessible menu item.
   * 
   * @return
   */
  public static boolean getEnabledAdvanceFunctions() {
    return _enableAdvanceFunctions;
  }

  public View3DControl getView3DControl() {
    return _view3DControl;
  }

  /*
   * from ViewControlListener
   */
  /**
   * redraws model view
   */
  @Override
  public void reDrawView3D() {
    // Called after most changes routed through this class. Changes made directly on View3DControl
    // need this call before they appear.
    _view3DControl.reDraw();
  }

  /**
   * reset camera
   */
  public void resetCamera() {
    _view3DControl.resetCamera();
  }

  // from StatusText
  // ///////////////////////////////////////////////////////////
  /**
   * set status bar text
   * 
   * @param index
   *          index of the status label
   * @param str
   *          text
   */
  @Override
  public void setStatusText(int index,
                            String str) {
    // Forwards to the status bar of the window; index chooses which label is changed.
    _view2DControl.setStatusText(index, str);
  }

  // from View2DEventListener
  // ///////////////////////////////////////////////////////////
  /**
   * universal action event for View2DControl
   * 
   * @param command
   *          event command string
   */
  @Override
  public void action(String command) {
    // Commands are matched by exact string, most of them ignoring case. The prefixed ones
    // ("RecentFiles:", the memorize and recall viewpoint prefixes, and "variable.") use startsWith
    // and so are case-sensitive. An unmatched command is only logged.
    _logger.info("Action on command : " + command);
    if (command.equalsIgnoreCase("menu.file.open")) {
      importAcceptableFile();
    } else if (command.equalsIgnoreCase("menu.file.openMultipleFiles")) {
      importMultiFiles();
    } else if (command
      .equalsIgnoreCase("menu.file.openDynamicAnalysisResultFiles")) {
      importDynamicAnalysisResultFiles();
    } else if (command.equalsIgnoreCase("menu.file.exportSTL")) {
      exportAsSTL();
    } else if (command.equalsIgnoreCase("menu.file.exportPCH")) {
      exportAsPCH();
    } else if (command.equalsIgnoreCase("menu.file.property")) {
      showModelProperties();
    } else if (command.equalsIgnoreCase("menu.file.deleteCache")) {
      deleteCache();
    } else if (command.equalsIgnoreCase("menu.file.recentFiles.clear")) {
      _view2DControl.clearRecentFileList();
    } else if (command.startsWith("RecentFiles:")) {
      // The text after the prefix is the file path. For example, "RecentFiles:/data/run1.dat"
      // imports "/data/run1.dat" as a regular single-file import.
      importFiles(new String[] { command
        .substring("RecentFiles:".length()) });
    } else if (command.equalsIgnoreCase("menu.file.reboot")) {
      reboot();
    } else if (command.equalsIgnoreCase("menu.file.exit")) {
      exit();
    } else if (command.equalsIgnoreCase("menu.view.regenerateMesh")) {
      regenerateMeshForParticleModel();
    } else if (command.equalsIgnoreCase("menu.view.pickByParticleID")) {
      showSetParameterDialog("pickByParticleID");
    } else if (command.equalsIgnoreCase("menu.view.pickByNodeID")) {
      showSetParameterDialog("pickByNodeID");
    } else if (command.equalsIgnoreCase("menu.view.projection.perspective")) {
      _view3DControl.setIsPerspective(true);
    } else if (command.equalsIgnoreCase("menu.view.projection.orthographic")) {
      _view3DControl.setIsPerspective(false);
    } else if (command.startsWith("menu.view.viewpoint.memorizeViewpoint")) {
      // The text after the prefix is the slot key passed to the 3D view. For example,
      // "menu.view.viewpoint.memorizeViewpoint2" stores under "2", and a recall command ending in
      // "2" restores it.
      memorizeViewPoint(command
        .substring("menu.view.viewpoint.memorizeViewpoint".length()));
      reDrawView3D();
    } else if (command.startsWith("menu.view.viewpoint.recallViewpoint")) {
      recallViewPoint(command
        .substring("menu.view.viewpoint.recallViewpoint".length()));
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.autoFitting")) {
      resetCamera();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.reserved.xFore")) {
      // The six reserved viewpoints are numbered 1 to 6 in the order x fore, x back, y fore, y
      // back, z fore, z back. Each is followed by a redraw.
      _view3DControl.setReservedViewPoint(1);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.reserved.xBack")) {
      _view3DControl.setReservedViewPoint(2);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.reserved.yFore")) {
      _view3DControl.setReservedViewPoint(3);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.reserved.yBack")) {
      _view3DControl.setReservedViewPoint(4);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.reserved.zFore")) {
      _view3DControl.setReservedViewPoint(5);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.reserved.zBack")) {
      _view3DControl.setReservedViewPoint(6);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.rotate.xFore")) {
      // Axes 1, 2 and 3 stand for x, y and z. The back variants negate the step from UserControl;
      // for example, a step of 15 gives 15 for yFore and -15 for yBack, both on axis 2.
      float degree = UserControl.getInstance().getDegreeForRotation();
      _view3DControl.rotateByDegree(1, degree);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.rotate.xBack")) {
      float degree = UserControl.getInstance().getDegreeForRotation();
      _view3DControl.rotateByDegree(1, -degree);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.rotate.yFore")) {
      float degree = UserControl.getInstance().getDegreeForRotation();
      _view3DControl.rotateByDegree(2, degree);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.rotate.yBack")) {
      float degree = UserControl.getInstance().getDegreeForRotation();
      _view3DControl.rotateByDegree(2, -degree);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.rotate.zFore")) {
      float degree = UserControl.getInstance().getDegreeForRotation();
      _view3DControl.rotateByDegree(3, degree);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.viewpoint.rotate.zBack")) {
      float degree = UserControl.getInstance().getDegreeForRotation();
      _view3DControl.rotateByDegree(3, -degree);
      reDrawView3D();
    } else if (command
      .equalsIgnoreCase("menu.view.particleStyle.regular")) {
      showPointStyleChooserDialog("dialog.pointStyleChooser.target.regular");
    } else if (command
      .equalsIgnoreCase("menu.view.particleStyle.special")) {
      showPointStyleChooserDialog("dialog.pointStyleChooser.target.special");
    } else if (command.equalsIgnoreCase("menu.view.resetCamera")) {
      resetCamera();
    } else if (command.equalsIgnoreCase("menu.settings.partialView")) {
      showPartialViewDialog();
    } else if (command.equalsIgnoreCase("menu.settings.distance")) {
      showSetParameterDialog("particleDistance");
    } else if (command.equalsIgnoreCase("menu.settings.vector")) {
      showVectorConfigurationDialog();
    } else if (command
      .equalsIgnoreCase("menu.settings.modulusForDisplacement")) {
      showSetParameterDialog("modulusForDisplacement");
    } else if (command
      .equalsIgnoreCase("menu.settings.pickBufferSize")) {
      showSetParameterDialog("selectBufferSize");
    } else if (command.equalsIgnoreCase("menu.settings.color.backGround")) {
      showColorChooserDialog("color.backGround");
    } else if (command.equalsIgnoreCase("menu.settings.color.particle")) {
      showColorChooserDialog("color.particle");
    } else if (command.equalsIgnoreCase("menu.settings.color.node")) {
      showColorChooserDialog("color.node");
    } else if (command.equalsIgnoreCase("menu.settings.color.edge")) {
      showColorChooserDialog("color.edge");
    } else if (command.equalsIgnoreCase("menu.settings.color.face")) {
      showColorChooserDialog("color.face");
    } else if (command
      .equalsIgnoreCase("menu.settings.color.lowerBound")) {
      showColorChooserDialog("color.lowerBound");
    } else if (command
      .equalsIgnoreCase("menu.settings.color.upperBound")) {
      showColorChooserDialog("color.upperBound");
    } else if (command.startsWith("variable.")) {
      // The text after "variable." is the variable name. For example, "variable.pressure" selects
      // "pressure" in both the colour menu and the 3D view, then redraws.
      String tmpCommand = command.substring("variable.".length());
      setVariableName(tmpCommand);
      reDrawView3D();
    } else if (command.equalsIgnoreCase("menu.settings.colorRange")) {
      _view2DControl.showColorRangeDialog();
    } else if (command
      .equalsIgnoreCase("menu.settings.colorBar.colorDistribution")) {
      _view2DControl.showChangeColorDistributionDialog();
    } else if (command
      .equalsIgnoreCase("menu.settings.colorBar.positionAndSize")) {
      _view2DControl.showChangeColorBarPositionAndSizeDialog();
    } else if (command.equalsIgnoreCase("menu.settings.chartHeight")) {
      showSetParameterDialog("setChartHeight");
    } else if (command.equalsIgnoreCase("menu.settings.font.variableName")) {
      showFontChooserDialog("dialog.fontChooser.target.variableName");
    } else if (command.equalsIgnoreCase("menu.settings.font.colorBar")) {
      showFontChooserDialog("dialog.fontChooser.target.colorBar");
    } else if (command.equalsIgnoreCase("menu.settings.font.axisLabel")) {
      showFontChooserDialog("dialog.fontChooser.target.axisLabel");
    } else if (command.equalsIgnoreCase("menu.settings.windowSize")) {
      showSetParameterDialog("setWindowSize");
    } else if (command.equalsIgnoreCase("menu.settings.option")) {
      _view2DControl.showOptionDialog();
    } else if (command.equalsIgnoreCase("menu.tool.renderMovie")) {
      // Mode 1 is movie rendering and mode 2 is particle history, matching the log messages in
      // startMovieRendering.
      renderMovie(1);
    } else if (command.equalsIgnoreCase("menu.tool.particleHistory")) {
      renderMovie(2);
    } else if (command
      .equalsIgnoreCase("menu.tool.renderMovieByConfigurationFile")) {
      renderMovieByConfigurationFile();
    } else if (command.equalsIgnoreCase("menu.tool.saveScreenImage")) {
      saveScreenImage();
    } else if (command
      .equalsIgnoreCase("menu.tool.extractDataAlongLine")) {
      showExtractDataAlongLineDialog();
    } else if (command.equalsIgnoreCase("menu.advance.convertVtk")) {
      convertVTKFiles();
    } else if (command.equalsIgnoreCase("menu.advance.saveAsDat")) {
      saveParticleAsDat();
    } else if (command
      .equalsIgnoreCase("menu.advance.saveParticleStatistic")) {
      saveParticleStatistic();
    } else if (command
      .equalsIgnoreCase("menu.advance.valueCalculation")) {
      showValueCalculationSettingDialog();
    } else if (command.equalsIgnoreCase("menu.help.about")) {
      _view2DControl.showAboutDialog();
    } else if (command.equalsIgnoreCase("context.editCoordinates")) {
      // Sent from the 3D view's context menu; View3DControl decides which point is edited.
      _view3DControl.editCoordinates();
    } else {
      _logger.info("!!! Action Not found : " + command);
    }
  }

  /**
   * 
   * universal action event for View2DControl(state input)
   * 
   * @param command
   *          event command string
   * @param state
   */
  @Override
  public void action(String command,
                     boolean state) {
    // Each toggle maps to a numeric visibility target of View3DControl, and the state is passed
    // unchanged. No redraw is made here, and an unknown command is only logged.
    _logger.info("Action on command : " + command + " with state \"" + state
      + "\"");
    if (command.equalsIgnoreCase("menu.view.particle")) {
      _view3DControl.setVisible(1, state);
    } else if (command.equalsIgnoreCase("menu.view.node")) {
      _view3DControl.setVisible(5, state);
    } else if (command.equalsIgnoreCase("menu.view.edge")) {
      _view3DControl.setVisible(2, state);
    } else if (command.equalsIgnoreCase("menu.view.face")) {
      _view3DControl.setVisible(3, state);
    } else if (command.equalsIgnoreCase("menu.view.mainEdge")) {
      _view3DControl.setVisible(4, state);
    } else if (command.equalsIgnoreCase("menu.view.barEdge")) {
      _view3DControl.setVisible(6, state);
    } else if (command.equalsIgnoreCase("menu.view.axis")) {
      _view3DControl.setVisible(10, state);
    } else if (command.equalsIgnoreCase("menu.view.minMax")) {
      _view3DControl.setVisible(200, state);
    } else if (command.equalsIgnoreCase("menu.view.colorBar")) {
      _view3DControl.setVisible(100, state);
    } else if (command.equalsIgnoreCase("menu.view.light")) {
      _view3DControl.setVisible(300, state);
    } else if (command.equalsIgnoreCase("menu.view.reverse")) {
      _view3DControl.setVisible(400, state);
    } else if (command.equalsIgnoreCase("menu.view.bothSide")) {
      _view3DControl.setVisible(500, state);
    } else if (command.equalsIgnoreCase("menu.view.vectorArrow")) {
      _view3DControl.setVisible(1000, state);
    } else if (command.equalsIgnoreCase("menu.view.planeOfPartialView")) {
      _view3DControl.setVisible(10000, state);
    } else if (command
      .equalsIgnoreCase("menu.view.renderingAcceleration")) {
      _view3DControl.setRenderingAcceleration(state);
    } else {
      _logger.info("!!! Action Not found : " + command);
    }
  }

  /**
   * set enabled state of View2DContorl
   * 
   * @param isEnabled
   */
  @Override
  public void setEnabled(boolean isEnabled) {
    // Re-enabling the window also triggers any pending command-line arguments: processArgs runs
    // here and acts only if _view2DControl now reports enabled. A call with false also reaches
    // processArgs, which then returns at once.
    _view2DControl.setEnabled(isEnabled);
    // start process
    processArgs();
  }

  /**
   * set enabled state of the file menu of View2DControl
   * 
   * @param isEnabled
   */
  public void setFileMenuEnabled(boolean isEnabled) {
    _view2DControl.setFileMenuEnabled(isEnabled);
  }

  /**
   * delete cache files
   */
  private void deleteCache() {
    // Nothing is deleted unless the user confirms, and the result is only logged.
    String message = _rm.getString("dialog.confirm.deleteCache.message");
    String title = _rm.getString("dialog.confirm.deleteCache.title");

    boolean toDelete = showConfirmationDialog(message, title);

    if (toDelete) {
      boolean isSuccess = deleteCacheImpl();
      if (isSuccess) {
        _logger.info("Delete chache files.");
      } else {
        _logger.info("Failed to delete chache files.");
      }
    }
  }

  private boolean deleteCacheImpl() {
    // Any error text collected by IOUtil is shown to the user even when the returned flag is true.
    // Only the flag decides which log line deleteCache writes.
    boolean isSuccess = true;
    StringBuffer sbError = new StringBuffer();

    String pathCacheDir = Common.PATH_CHACHE_DIR;
    isSuccess = IOUtil.deleteDirectoryContents(pathCacheDir, sbError);

    if (sbError.length() > 0) {
      String message = _rm.getString("error.deleteCache.message")
        + Common.EOL + sbError.toString();
      String title = _rm.getString("error.deleteCache.title");
      showErrorMessageDialog(message, title);
    }

    return isSuccess;
  }

  /**
   * <p>
   * set font from FontChooserDialog
   * </p>
   * from ViewControlListener
   * 
   * @param target
   *          target of font chooser dialog
   * @param font
   */
  @Override
  public void setFont(String target,
                      Font font) {
    // Both the stored preference and the view are updated, so the font is kept for the next
    // session. An unknown target returns before the redraw, and a null target or font does nothing
    // at all.
    if (target != null && font != null) {
      UserControl userControl = UserControl.getInstance();

      if (target.equalsIgnoreCase("dialog.fontChooser.target.variableName")) {
        userControl.setFontForVariableName(font);
        _view3DControl.setFontForVariableName(font);
      } else if (target.equalsIgnoreCase("dialog.fontChooser.target.colorBar")) {
        userControl.setFontForColorBar(font);
        _view3DControl.setFontForColorBar(font);
      } else if (target.equalsIgnoreCase("dialog.fontChooser.target.axisLabel")) {
        userControl.setFontForAxisLabel(font);
        _view3DControl.setFontForAxisLabel(font);
      } else {
        return;
      }

      reDrawView3D();
    }
  }

  @Override
  public void setPointStyle(String target,
                            String style,
                            int size) {
    // Unlike the restore in setInitialFontAndPointStyle, style and size are stored and applied
    // without checking for null or a positive size. An unrecognised target changes nothing but
    // still redraws.
    if (target != null) {
      UserControl userControl = UserControl.getInstance();

      if (target.equalsIgnoreCase("dialog.pointStyleChooser.target.regular")) {
        userControl.setPointStyleRegular(style);
        userControl.setPointSizeRegular(size);
        _view3DControl.setPoinstStyleRegular(style, size);
      } else if (target.equalsIgnoreCase("dialog.pointStyleChooser.target.special")) {
        userControl.setPointStyleSpecial(style);
        userControl.setPointSizeSpecial(size);
        _view3DControl.setPoinstStyleSpecial(style, size);
      }

      reDrawView3D();
    }
  }

  /**
   * set color by ColorChooserDialog
   * 
   * @param target
   * @param color
   */
  @Override
  public void setColor(String target,
                       Color color) {
    // The view receives every call, including unknown targets and null colours. Only the seven
    // known keys with a non-null colour reach UserControl. No redraw is made here.
    _view3DControl.setColor(target, color);

    setColorToUserControl(target, color);
  }

  /**
   * Set color to UserControl
   * 
   * @param target
   *          target of color chooser dialog
   * @param color
   */
  private void setColorToUserControl(String target,
                                     Color color) {
    // Keys are compared case-sensitively here, while the menu commands that open the chooser are
    // matched ignoring case.
    if (target != null && color != null) {
      if (target.equals("color.backGround")) {
        UserControl.getInstance().setColorForBackGround(color);
      } else if (target.equals("color.particle")) {
        UserControl.getInstance().setColorForParticle(color);
      } else if (target.equals("color.node")) {
        UserControl.getInstance().setColorForNode(color);
      } else if (target.equals("color.edge")) {
        UserControl.getInstance().setColorForEdge(color);
      } else if (target.equals("color.face")) {
        UserControl.getInstance().setColorForFace(color);
      } else if (target.equals("color.lowerBound")) {
        UserControl.getInstance().setColorForLowerBound(color);
      } else if (target.equals("color.upperBound")) {
        UserControl.getInstance().setColorForUpperBound(color);
      }
    }
  }

  @Override
  public String getCurrentVariableName() {
    return _view3DControl.getCurrentVariableName();
  }

  @Override
  public void setVariableName(String variableName) {
    // The menu is updated before the 3D view, so the checked colour-meaning item matches the
    // variable drawn.
    _view2DControl.setColorMeaningMenu(variableName);
    _view3DControl.setVariableName(variableName);
  }

  @Override
  public void setVariableNames(String[] variableNames) {
    // Rebuilds the colour-meaning menus only; the variable currently drawn by the 3D view is not
    // changed.
    _view2DControl.makeColorMeaningMenus(variableNames);
  }

  @Override
  public void updateRecentFileList() {
    UserControl userControl = UserControl.getInstance();

    // The recent paths are read from UserControl each time, so the menu reflects the stored list.
    _view2DControl.updateRecentFileList(userControl.getRecentFilePaths());
  }

  /**
   * Save screen image.
   */
  public void saveScreenImage() {
    // Offers two filters, PNG first. The image type comes from the chosen file name, not from the
    // filter: a path ending in the JPG extension, compared ignoring case, gives "JPG", and
    // anything else gives "PNG". For example, with the extension "jpg", "shot.JPG" is saved as JPG
    // and "shot.bmp" as PNG.
    String extensionPNG = _rm.getString("extension.image.png.name");
    String descriptionPNG = _rm
      .getString("extension.image.png.description");
    String extensionJPG = _rm.getString("extension.image.jpg.name");
    String descriptionJPG = _rm
      .getString("extension.image.jpg.description");

    ExtensionFileFilter[] filters = new ExtensionFileFilter[2];
    filters[0] = new ExtensionFileFilter(true);
    filters[0].setExtensions(extensionPNG, true);
    filters[0].setDescription(descriptionPNG);
    filters[1] = new ExtensionFileFilter(true);
    filters[1].setExtensions(extensionJPG, true);
    filters[1].setDescription(descriptionJPG);

    // A null start directory is passed on to View2DControl. A null result skips saving.
    File file = showSaveFileDialog(null, filters);
    if (file != null) {
      String imageType = "PNG";
      String path = file.getAbsolutePath();
      if (path.toUpperCase().endsWith(extensionJPG.toUpperCase())) {
        imageType = "JPG";
      }
      saveScreenImage(path, imageType);
    }
  }

  /**
   * Save screen image manually.
   * 
   * @param filePath
   *          full path for save file.
   * @param imageType
   *          PNG or JPG
   */
  @Override
  public void saveScreenImage(String filePath,
                              String imageType) {
    // Missing parent directories are created first so the 3D view can write into a new folder. A
    // bare file name has no parent and skips this step. The mkdirs result is not checked.
    File file = new File(filePath);
    File parentDir = file.getParentFile();
    if (parentDir != null) {
      parentDir.mkdirs();
    }

    _view3DControl.saveScreenImage(filePath, imageType);
  }

  @Override
  public void saveValuesAlongLine(File file,
                                  float[] coordsOfLine,
                                  boolean toOutputAllVariables) {
    // The current variable is passed so ModelControl knows which value to write when not all
    // variables are requested. The drawers come from the 3D view.
    String currentVariableName = getCurrentVariableName();
    _modelControl.saveValuesAlongLine(_view3DControl.getModelDrawers(), file,
      coordsOfLine, currentVariableName, toOutputAllVariables);
  }

  /**
   * select a acceptable file to import
   */
  private void importAcceptableFile() {
    // One filter from the resources, with multiple selection; a null result imports nothing.
    String extension = _rm.getString("extension.acceptable.name");
    String description = _rm
      .getString("extension.acceptable.description");

    ExtensionFileFilter[] filters = new ExtensionFileFilter[1];
    filters[0] = new ExtensionFileFilter(true);
    filters[0].setExtensions(extension, true);
    filters[0].setDescription(description);

    File[] files = showOpenMultiFilesDialog(null, filters);
    if (files != null) {
      importFiles(files);
    }
  }

  private void importMultiFiles() {
    String title = _rm
      .getString("dialog.importMultipleFiles.multiFiles.title");
    // The dialog returns paths rather than Files; a null result imports nothing.
    String[] filePaths = _view2DControl.showImportMultiFilesDialog(title);

    if (filePaths != null) {
      importFiles(filePaths);
    }
  }

  /**
   * Select multiple result files of dynamic analysis.<br>
   * Only one file will be imported.
   */
  private void importDynamicAnalysisResultFiles() {
    String title = _rm
      .getString("dialog.importMultipleFiles.dynamicAnalysisResult.title");
    // Same selection dialog as importMultiFiles, but the paths go to the dynamic-analysis import.
    String[] filePaths = _view2DControl.showImportMultiFilesDialog(title);

    if (filePaths != null) {
      importDynamicAnalysisResultFiles(filePaths);
    }
  }

  /**
   * Import result files of dynamic analysis. <br>
   * Only one file will be imported.
   * 
   * @param filePaths
   */
  public void importDynamicAnalysisResultFiles(String[] filePaths) {
    // Only 1st result file will be imported.
    importFiles(new String[] { filePaths[0] });

    // filePaths must hold at least one path. The whole list goes to the model list dialog with
    // dynamic mode on; for example, [t1.dat, t2.dat, t3.dat] loads t1.dat and lists all three.
    boolean isDynamicModeEnabled = true;
    _view2DControl.showModelListDialog(this, filePaths, isDynamicModeEnabled);
  }

  /**
   * Import multiple model files and show model list dialog. <br>
   * Only one model file will be imported.
   * 
   * @param filePaths
   * 
   */
  public void importMultiFilesWithModeListDialog(String[] filePaths) {
    // //////////////////////////////////////////////////////
    // Only 1st model file will be imported.
    // //////////////////////////////////////////////////////
    importFiles(new String[] { filePaths[0] });

    // Same as the dynamic-analysis variant, but the model list dialog opens with dynamic mode off.
    // filePaths must hold at least one path.
    boolean isDynamicModeEnabled = false;
    _view2DControl.showModelListDialog(this, filePaths, isDynamicModeEnabled);
  }

  @Override
  public void importFiles(File[] files) {
    // Both convenience overloads show a progress dialog and do not memorize the viewpoint.
    boolean toShowProgressDialog = true;
    boolean toMemorizeViewPoint = false;

    importFiles(files, toShowProgressDialog, toMemorizeViewPoint);
  }

  /**
   * import model files
   * 
   * @param files
   *          model files
   */
  @Override
  public void importFiles(File[] files,
                          boolean toShowProgressDialog,
                          boolean toMemorizeViewPoint) {
    // A request made while the window is disabled, for example during another import or a
    // rendering, is dropped without notice. Otherwise a FileImportExecuter is created with this
    // controller and the files.
    if (_view2DControl.isEnabled()) {
      new FileImportExecuter(this, files, toShowProgressDialog,
        toMemorizeViewPoint);
    }
  }

  @Override
  public void importFiles(String[] filePaths) {
    boolean toShowProgressDialog = true;
    boolean toMemorizeViewPoint = false;

    importFiles(filePaths, toShowProgressDialog, toMemorizeViewPoint);
  }

  /**
   * import model files
   * 
   * @param filePaths
   *          path of model files
   */
  @Override
  public void importFiles(String[] filePaths,
                          boolean toShowProgressDialog,
                          boolean toMemorizeViewPoint) {
    // Each path becomes a File in the same order. A null array does nothing, and an empty one
    // passes an empty File array on.
    if (filePaths != null) {
      File[] files = new File[filePaths.length];
      for (int i = 0; i < filePaths.length; i++) {
        files[i] = new File(filePaths[i]);
      }
      importFiles(files, toShowProgressDialog, toMemorizeViewPoint);
    }
  }

  /**
   * methods for importing files
   * 
   * @param files
   *          model files
   * @return
   */
  public boolean importFilesImpl(File[] files,
                                 boolean toShowProgressDialog,
                                 boolean toMemorizeViewPoint) {
    // Works in a fixed order: optional progress dialog, window disabled, ModelControl import,
    // redraw and title on success, progress hidden, window enabled, then menus and model list
    // synchronised. The re-enable, menu sync and list update also run when the import returns
    // false, so a failed import does not leave the window locked.
    SingleBarMonitorDialog monitorDialog = null;
    if (toShowProgressDialog) {
      monitorDialog = _view2DControl.showSingleBarMonitorDialog();
    }

    // Disabling the window blocks further imports, because importFiles checks isEnabled.
    // processArgs, reached through setEnabled, does nothing while the window is disabled.
    setEnabled(false);

    _logger.info("Start importing files.");

    boolean isSuccess = false;
    isSuccess = _modelControl.importFiles(files, monitorDialog,
      toMemorizeViewPoint);
    if (isSuccess) {
      reDrawView3D();

      // Title example: files [a.dat, b.dat, c.dat] give "a.dat and 2files.", and a single file
      // gives just its name.
      if (files != null && files.length > 0) {
        String title = files[0].getName();
        if (files.length > 1) {
          title = title + " and " + (files.length - 1) + "files.";
        }
        _view2DControl.setTitle(title);
      }

      // A step number found in the result files is passed to the 3D view. The String setter is
      // called directly, so no extra redraw is made.
      String strStepNumber = FileImporter.getStepNumberFromResultFile(files);
      if (strStepNumber != null) {
        setParameterStringImpl("stepNumber", strStepNumber);
      }
    }

    if (monitorDialog != null) {
      monitorDialog.setVisible(false);
    }

    // Re-enabling calls processArgs again. The arguments were cleared when first processed, so
    // nothing is imported twice.
    setEnabled(true);

    // The visible-menu check states are refreshed from the 3D view's configuration, which the
    // import may have changed.
    _view2DControl.setStateOfVisibleMenus(_view3DControl.getViewConfiguration());

    _view2DControl.updateModelListDialog();

    StringBuffer sb = new StringBuffer();
    sb.append("Finish importing files.");
    if (isSuccess) {
      // Summary counts: each ParticleDrawer adds coords.length / 3 particles, so 300 coordinate
      // floats give 100. Drawers that are neither particle nor mesh drawers count only toward the
      // model total.
      ModelDrawer[] drawers = _view3DControl.getModelDrawers();
      int nModels = drawers.length;
      int nParticleModels = 0;
      int nTotalParticles = 0;
      int nMeshModels = 0;
      for (int i = 0; i < nModels; i++) {
        if (drawers[i] instanceof ParticleDrawer) {
          nParticleModels++;
          nTotalParticles += drawers[i].getModel().getCoords().length / 3;
        }
        if (drawers[i] instanceof MeshDrawer) nMeshModels++;
      }
      sb.append(Common.EOL).append("Number of models          : ").append(nModels)
        .append(Common.EOL);
      sb.append("Number of particle models : ").append(nParticleModels)
        .append(Common.EOL);
      sb.append("Number of total particles : ").append(nTotalParticles)
        .append(Common.EOL);
      sb.append("Number of mesh models     : ").append(nMeshModels);
    }
    _logger.info(sb.toString());

    // Shown on the event thread: laid out from this import thread, the window deadlocked with a
    // repaint that was setting the status text.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        _view2DControl.setVisible(true);
      }
    });

    return isSuccess;
  }

  /**
   * Add imported file to model list dialog.
   * 
   * @param filePath
   */
  public void addFileToModelListDialog(String filePath) {
    _view2DControl.addFileToModelListDialog(filePath);
  }

  /**
   * export as STL format
   */
  public void exportAsSTL() {
    // Works on every drawer the 3D view holds; the format itself is written by ModelControl.
    _modelControl.exportAsSTL(_view3DControl.getModelDrawers());
  }

  /**
   * export as PCH format
   */
  public void exportAsPCH() {
    _modelControl.exportAsPCH(_view3DControl.getModelDrawers());
  }

  /*
   * from ViewControlListener
   * ///////////////////////////////////////////////////////////
   */
  @Override
  public void memorizeViewPoint(String command) {
    // The command is the slot suffix cut from the menu command in action().
    _view3DControl.memorizeViewPoint(command);
  }

  @Override
  public void recallViewPoint(String command) {
    _view3DControl.recallViewPoint(command);
  }

  /**
   * Start movie rendering process.
   * 
   * @param mode
   * 
   * @see {@link MovieControl}
   */
  public void renderMovie(int mode) {
    // Only creates a StartMovieRenderingExecuter with the mode; startMovieRendering holds the work
    // itself.
    new StartMovieRenderingExecuter(this, mode);
  }

  /**
   * Start rendering movie or making particle history.
   * 
   * @param mode
   */
  public void startMovieRendering(int mode) {
    // Blocks its caller: it waits for the first model import and then for the start dialog by
    // polling every millisecond. The dialog returned here is read for its cancel flag and paths
    // before anything else happens.
    RenderMovieDialog renderMovieDialog = _view2DControl
      .showRendeMovieDialog(mode);

    MovieControl movieControl = null;

    // A cancelled first dialog leaves movieControl null, so no rendering starts.
    if (!renderMovieDialog.isCanceled()) {
      String pathSaveFile = renderMovieDialog.getSaveFilePath();
      String pathInputFile = renderMovieDialog.getInputFilePath();
      String pathSaveDirForImage = renderMovieDialog
        .getSaveDirPathForImage();
      String[] pathResultFiles = renderMovieDialog.getResultFilePaths();

      File saveFile = null;
      File inputFile = null;
      File saveDirForImage = null;
      File[] modelFiles = null;

      // An empty path is treated like null, so the matching File stays null. The save file must
      // still end up non-null, because generateRenderMovieConfigurations reads its absolute path.
      if (pathSaveFile != null && pathSaveFile.length() > 0) {
        saveFile = new File(pathSaveFile);
      }
      if (pathInputFile != null && pathInputFile.length() > 0) {
        inputFile = new File(pathInputFile);
      }
      if (pathSaveDirForImage != null && pathSaveDirForImage.length() > 0) {
        saveDirForImage = new File(pathSaveDirForImage);
      }
      // pathResultFiles must be non-null with at least one entry, because modelFiles[0] is read
      // below.
      if (pathResultFiles != null) {
        modelFiles = new File[pathResultFiles.length];
        for (int i = 0; i < pathResultFiles.length; i++) {
          modelFiles[i] = new File(pathResultFiles[i]);
        }
      }

      // The first frame is loaded now to check that the files can be read. With an input file it
      // is loaded together with the first result, for example [model.in, r001.dat]; otherwise only
      // [r001.dat] is loaded.
      File[] firstModels = null;
      if (inputFile != null) {
        firstModels = new File[] { inputFile, modelFiles[0] };
      } else {
        firstModels = new File[] { modelFiles[0] };
      }

      boolean toShowProgressDialog = true;
      boolean toMemorizeViewPoint = false;
      FileImportExecuter fileImportExecuter = new FileImportExecuter(this,
        firstModels, toShowProgressDialog, toMemorizeViewPoint);
      // Waits until the import executer stops, sleeping 1 ms per check. Interruptions are
      // swallowed and the loop continues.
      while (fileImportExecuter.isAlive()) {
        try {
          Thread.sleep(1);
        } catch (Exception e) {
        }
      }
      boolean isSuccessReadingFirstModel = fileImportExecuter.isSuccess();

      if (isSuccessReadingFirstModel) {
        StartMovieRenderingDialog startDialog = _view2DControl
          .showStartMovieRenderingDialog(mode);

        // The same polling is used for the start dialog. Its cancel flag, colour-bar mode and
        // range are read only after it is hidden.
        while (startDialog.isVisible()) {
          try {
            Thread.sleep(1);
          } catch (Exception e) {
          }
        }

        if (startDialog.isCanceled()) {
          if (mode == 1) {
            _logger.info("Rendering movie canceled.");
          } else if (mode == 2) {
            _logger.info("Making particle history canceled.");
          }
          return;
        }

        int modeColorBar = startDialog.getColorBarMode();
        float[] colorBarRange = startDialog.getManualColorBarRange();

        if (mode == 1) {
          _logger.info("Start rendering movie.");
        } else if (mode == 2) {
          _logger.info("Start making particle history.");
        }

        // Both modes write the same per-file blocks. The dialog's colour-bar choices are used only
        // in mode 1.
        String[] configurations = generateRenderMovieConfigurations(mode,
          saveFile, inputFile, saveDirForImage, modelFiles, modeColorBar,
          colorBarRange);

        _logger.info("generateRenderMovieConfigurations()");

        movieControl = new MovieControl(configurations, this, this);
      } else {
        if (mode == 1) {
          _logger.info("Rendering movie failed at reading first model file.");
        } else if (mode == 2) {
          _logger
          .info("Making particle history failed at reading first model file.");
        }
      }
    }

    // The rendering executer is created only after a successful first import and a start dialog
    // that was not cancelled.
    if (movieControl != null) {
      new MovieRenderingExecuter(this, movieControl);
    }
  }

  private String[] generateRenderMovieConfigurations(int mode,
                                                     File saveFile,
                                                     File inputFile,
                                                     File saveDirForImage,
                                                     File[] modelFiles,
                                                     int modeColorBar,
                                                     float[] colorBarRange) {
    // Builds line-based configuration text: a "Common" header block, a blank line, then one block
    // per result file with "Frame=1", an optional input "File=" line and the result "File=" line,
    // each block closed by a blank line. Example for mode 1 with auto colour bar and results r1,
    // r2 and no input: Common, SaveFile=..., Mode=ModeRenderMovie, ColorBarMode=ModeColorBarAuto,
    // view lines, blank, Frame=1, File=.../r1, blank, Frame=1, File=.../r2, blank.
    ArrayList<String> listConfigurations = new ArrayList<String>();

    String SPACE = " ";
    String EQUAL = "=";
    String COMMA = ",";

    listConfigurations.add("Common");
    listConfigurations.add("SaveFile" + EQUAL + saveFile.getAbsolutePath());
    if (saveDirForImage != null) {
      listConfigurations.add("SaveDirForImage" + EQUAL
        + saveDirForImage.getAbsolutePath());
    }

    // A mode other than 1 or 2 writes "Mode=" with an empty value and adds no mode-specific lines.
    String modeString = "";
    if (mode == 1) {
      modeString = "ModeRenderMovie";
    } else if (mode == 2) {
      modeString = "ModeParticleHistory";
    }
    listConfigurations.add("Mode" + EQUAL + modeString);

    if (mode == 1) {
      String modeColorBarString = "";
      // Colour-bar codes 10, 20, 30 and -1 become Auto, Respective, Manual and None. Any other
      // code writes "ColorBarMode=" with an empty value.
      if (modeColorBar == 10) {
        modeColorBarString = "ModeColorBarAuto";
      } else if (modeColorBar == 20) {
        modeColorBarString = "ModeColorBarRespective";
      } else if (modeColorBar == 30) {
        modeColorBarString = "ModeColorBarManual";
      } else if (modeColorBar == -1) {
        modeColorBarString = "ModeColorBarNone";
      }

      listConfigurations.add("ColorBarMode" + EQUAL + modeColorBarString);

      // Only manual mode writes the range, taken from colorBarRange[0] and [1], for example
      // "ManualColorBarRange=0.0,2.5". colorBarRange must then hold two values.
      if (modeColorBar == 30) {
        listConfigurations.add("ManualColorBarRange" + EQUAL
          + colorBarRange[0] + COMMA + colorBarRange[1]);
      }

      // The current 3D view settings are copied line by line, so every frame uses the view as it
      // is at this moment.
      String[] viewConfigurations = _view3DControl.getViewConfigurations();
      for (int j = 0; j < viewConfigurations.length; j++) {
        listConfigurations.add(viewConfigurations[j]);
      }
    } else if (mode == 2) {
      // Particle history follows the first selected particle (type 1) of volume 0. Without a
      // selection, no ID line is written. isReadyToRenderMovie uses the same lookup and also
      // rejects -1.
      int volumeID = 0;
      int[] selectedIDs = _view3DControl.getSelectedIDs(volumeID, 1);
      if (selectedIDs != null && selectedIDs.length > 0) {
        listConfigurations.add("ParticleIDForHistory"
          + EQUAL + selectedIDs[0]);
      }
    }

    listConfigurations.add("");

    for (int i = 0; i < modelFiles.length; i++) {
      // Every result file becomes exactly one frame.
      int numFrames = 1;
      listConfigurations.add("Frame" + EQUAL + numFrames);

      if (inputFile != null) {
        listConfigurations.add("File" + EQUAL + inputFile.getAbsolutePath());
      }
      listConfigurations.add("File" + EQUAL + modelFiles[i].getAbsolutePath());

      listConfigurations.add("");
    }

    String[] configurations = Common.toStringArray(listConfigurations);

    // Save movie configuration to temporary directory.
    BufferedWriter bw = null;
    try {
      // A copy is written to the temp directory. Failures are only logged, and the in-memory array
      // is returned either way.
      String tmpPath = Common.PATH_TMPDIR
        + "movieConfiguration.txt";
      bw = new BufferedWriter(new FileWriter(tmpPath));
      for (int i = 0; i < configurations.length; i++) {
        bw.write(configurations[i] + Common.EOL);
      }
      bw.close();
    } catch (Exception e) {
      _logger.info("Failed to save movie configurations.");
    } finally {
      if (bw != null) {
        try {
          bw.close();
        } catch (Exception e) {
        }
      }
    }

    return configurations;
  }

  /**
   * Follows the same disable, work, enable pattern as importFilesImpl, with a two-bar monitor. The
   * view is redrawn afterwards, and the result of MovieControl.process is returned.
   */
  public boolean renderMovieImpl(MovieControl movieControl) {
    boolean isSuccess = true;
    DoubleBarMonitorDialog doubleBarMonitorDialog = _view2DControl
      .showDoubleBarMonitorDialog();

    doubleBarMonitorDialog.init("title", 1);
    doubleBarMonitorDialog.setVisible(true);

    setEnabled(false);

    isSuccess = movieControl.process(doubleBarMonitorDialog);

    setEnabled(true);

    doubleBarMonitorDialog.setVisible(false);

    reDrawView3D();

    return isSuccess;
  }

  private void renderMovieByConfigurationFile() {
    // No filters are given, so any file can be chosen. MovieControl is built from the file's
    // absolute path, and a null choice starts nothing.
    File configurationFile = showOpenSingleFileDialog(null, null);
    if (configurationFile != null) {
      MovieControl movieControl = new MovieControl(configurationFile
        .getAbsolutePath(), this, this);
      new MovieRenderingExecuter(this, movieControl);
    }
  }

  private void setParticleDistance(float distance) {
    // The monitor is obtained here and handed to SetParticleDistanceExecuter; the Impl method
    // shows and hides it.
    SingleBarMonitorDialog singleBarMonitorDialog = _view2DControl
      .showSingleBarMonitorDialog();

    new SetParticleDistanceExecuter(this, distance, singleBarMonitorDialog);
  }

  public void setParticleDistanceImpl(float distance,
                                      MonitorDialog monitorDialog) {
    // A null monitor is allowed, as setViewParametersImpl passes; the work then runs with no
    // progress shown. The distance is applied to every drawer by the static ModelControl helper
    // before the 3D view re-initialises from it.
    if (monitorDialog != null) {
      monitorDialog.setVisible(true);
    }

    setEnabled(false);

    ModelDrawer[] modelDrawers = _view3DControl.getModelDrawers();

    ModelControl.setParticleDistance(modelDrawers, distance, monitorDialog);

    _view3DControl.initByParticleDistance();

    setEnabled(true);

    if (monitorDialog != null) {
      monitorDialog.setVisible(false);
    }
  }

  /**
   * 
   * @param mode
   *          Render Movie or Particle History Mode
   * @return ready of Render Movie or Particle History
   */
  @Override
  public boolean isReadyToRenderMovie(int mode) {
    // Mode 1 needs nothing. Mode 2 needs a selected particle (type 1) in volume 0 whose first ID
    // is not -1. Any other mode returns false.
    boolean isReady = false;

    if (mode == 1) {
      isReady = true;
    } else if (mode == 2) {
      int volumeID = 0;
      int[] selectedIDs = _view3DControl.getSelectedIDs(volumeID, 1);
      if (selectedIDs != null && selectedIDs.length > 0) {
        if (selectedIDs[0] != -1) {
          isReady = true;
        }
      }
    }

    return isReady;
  }

  /**
   * Show edit coodinates dialog to edit a selected point.
   * 
   * @param volumeID
   * @param pointID
   * @param x
   * @param y
   * @param z
   */
  @Override
  public void editCoordinates(int volumeID,
                              int pointID,
                              float x,
                              float y,
                              float z) {
    // The dialog gets this controller as its listener; setPointCoordinates below applies the
    // edited values.
    _view2DControl.showEditCoordinatesDialog(this, volumeID, pointID, x, y, z);
  }

  /**
   * Show context menu.
   * 
   * @param x
   * @param y
   * @param mode
   */
  @Override
  public void showContextMenu(int x,
                              int y,
                              int mode) {
    _view2DControl.showContextMenu(x, y, mode);
  }

  @Override
  public void setPointCoordinates(int volumeID,
                                  int pointID,
                                  float x,
                                  float y,
                                  float z) {
    // Moves the point in the 3D view and redraws at once.
    _view3DControl.setPointCoordinates(volumeID, pointID, x, y, z);

    reDrawView3D();
  }

  @Override
  public void generateMeshForParticleModel(ModelDrawer[] modelDrawers) {
    // Asks first. On confirmation, the mesh is built for the given drawers with cache files
    // allowed, under an indeterminate progress bar.
    String message = _rm.getString("dialog.confirm.generateMesh.message");
    String title = _rm.getString("dialog.confirm.generateMesh.title");

    boolean toGenerate = showConfirmationDialog(message, title);

    if (toGenerate) {
      SingleBarMonitorDialog singleBarMonitorDialog = _view2DControl
        .showSingleBarMonitorDialog();
      singleBarMonitorDialog.setIndeterminate(true);

      boolean toUseCacheFile = true;
      new GenerateMeshExecuter(this, modelDrawers, singleBarMonitorDialog,
        toUseCacheFile);
    }
  }

  private void regenerateMeshForParticleModel() {
    // Differs from generateMeshForParticleModel only in two ways: it takes every drawer from the
    // 3D view and passes toUseCacheFile false.
    ModelDrawer[] modelDrawers = _view3DControl.getModelDrawers();

    String message = _rm.getString("dialog.confirm.regenerateMesh.message");
    String title = _rm.getString("dialog.confirm.regenerateMesh.title");

    boolean toGenerate = showConfirmationDialog(message, title);

    if (toGenerate) {
      SingleBarMonitorDialog singleBarMonitorDialog = _view2DControl
        .showSingleBarMonitorDialog();
      singleBarMonitorDialog.setIndeterminate(true);

      boolean toUseCacheFile = false;
      new GenerateMeshExecuter(this, modelDrawers, singleBarMonitorDialog,
        toUseCacheFile);
    }

  }

  public void generateMeshForParticleModelImpl(ModelDrawer[] modelDrawers,
                                               MonitorDialog monitorDialog,
                                               boolean toUseCacheFile) {
    // On success, colours and view configuration are re-applied so the new mesh drawers pick up
    // the current settings. On failure only a log line is written. The window is re-enabled in
    // both cases.
    if (monitorDialog != null) {
      monitorDialog.setVisible(true);
    }

    setEnabled(false);

    boolean isSuccess = _modelControl.generateMeshForParticleModel(
      modelDrawers, monitorDialog, toUseCacheFile);

    if (isSuccess) {
      _view3DControl.setColorToModelDrawers();
      _view3DControl.setViewConfiguration();
    } else {
      _logger.info("Failed to generate mesh for particle models.");
    }

    setEnabled(true);

    if (monitorDialog != null) {
      monitorDialog.setVisible(false);
    }
  }

  @Override
  public boolean showConfirmationDialog(String message,
                                        String title) {
    return _view2DControl.showConfirmationDialog(message, title);
  }

  @Override
  public void showErrorMessageDialog(String message,
                                     String title) {
    _view2DControl.showErrorMessageDialog(message, title);
  }

  @Override
  public File[] showOpenMultiFilesDialog(File dir,
                                         ExtensionFileFilter[] filters) {
    return _view2DControl.showOpenMultiFilesDialog(dir, filters);
  }

  @Override
  public File showOpenSingleFileDialog(File dir,
                                       ExtensionFileFilter[] filters) {
    return _view2DControl.showOpenSingleFileDialog(dir, filters);
  }

  @Override
  public File showOpenSingleDirectoryDialog(File dir) {
    return _view2DControl.showOpenSingleDirectoryDialog(dir);
  }

  @Override
  public File showSaveFileDialog(File dir,
                                 ExtensionFileFilter[] filters) {
    // The dialog helpers forward to View2DControl; this two-argument save dialog passes a null
    // default file.
    return _view2DControl.showSaveFileDialog(dir, null, filters);
  }

  @Override
  public File showSaveFileDialog(File dir,
                                 File defaultFile,
                                 ExtensionFileFilter[] filters) {
    return _view2DControl.showSaveFileDialog(dir, defaultFile, filters);
  }

  public void showColorChooserDialog(String target) {
    // Current and default colours come from the 3D view as float arrays and are converted to Color
    // for the Swing chooser. The chosen colour comes back through setColor.
    float[] colorCurrentFloat = _view3DControl.getColor(target);
    float[] colorDefaultFloat = _view3DControl.getDefaultColor(target);
    Color colorCurrent = Common.getColorFromFloatArray(colorCurrentFloat);
    Color colorDefault = Common.getColorFromFloatArray(colorDefaultFloat);
    _view2DControl.showColorChooserDialog(target, colorCurrent, colorDefault);
  }

  public void showFontChooserDialog(String target) {
    // An unknown target opens the chooser with a null font; a null target opens nothing.
    if (target != null) {
      Font font = null;
      UserControl userControl = UserControl.getInstance();

      if (target.equalsIgnoreCase("dialog.fontChooser.target.variableName")) {
        font = userControl.getFontForVariableName();
      } else if (target.equalsIgnoreCase("dialog.fontChooser.target.colorBar")) {
        font = userControl.getFontForColorBar();
      } else if (target.equalsIgnoreCase("dialog.fontChooser.target.axisLabel")) {
        font = userControl.getFontForAxisLabel();
      }

      _view2DControl.showFontChooserDialog(target, font);
    }
  }

  public void showPointStyleChooserDialog(String target) {
    // Style defaults to null and size to 1 when the target is neither of the two known ones.
    if (target != null) {
      String pointStyle = null;
      int pointSize = 1;
      UserControl userControl = UserControl.getInstance();

      if (target.equalsIgnoreCase("dialog.pointStyleChooser.target.regular")) {
        pointStyle = userControl.getPointStyleRegular();
        pointSize = userControl.getPointSizeRegular();
      } else if (target.equalsIgnoreCase("dialog.pointStyleChooser.target.special")) {
        pointStyle = userControl.getPointStyleSpecial();
        pointSize = userControl.getPointSizeSpecial();
      }

      _view2DControl.showPointStyleChooserDialog(target, pointStyle, pointSize);
    }
  }

  @Override
  public void showCopyableInformationDialog(String message,
                                            String title,
                                            boolean isModal) {
    _view2DControl.showCopyableInformationDialog(message, title, isModal);
  }

  /**
   * Show properties of model(s).
   * 
   */
  public void showModelProperties() {
    // Properties are gathered for all drawers as a three-level string array and shown in one
    // dialog.
    String[][][] modelProperties = ModelControl
      .getModelProperties(_view3DControl.getModelDrawers());
    _view2DControl.showPropertiesDialog(modelProperties);
  }

  /**
   * Show contents of file in format of string.
   * 
   * @param filePath
   */
  @Override
  public void showFileContents(String filePath) {
    // A null result from the reader shows nothing. The dialog is modal and its title is fixed.
    String str = IOUtil.readFileToGetString(filePath);
    if (str != null) {
      boolean isModal = true;
      showCopyableInformationDialog(str, "Format definition.", isModal);
    }
  }

  /**
   * Show partial view dialog if models have a bounding box and a positive
   * particle distance.
   */
  public void showPartialViewDialog() {
    PartialViewConfiguration partialViewConfiguration = _view3DControl
      .getPartialViewConfiguration();

    // Integer labels and values from all models are reduced by ModelControl to one label list and
    // a matching value table, which the dialog offers as filter variables. When the check below
    // fails, the call returns without any message.
    String[][] labelsIntRaw = _view3DControl.getLabelsInt();
    int[][][] variablesIntRaw = _view3DControl.getVariablesInt();

    String[] labelsInt = ModelControl.reduceLabels(labelsIntRaw);
    int[][] variablesInt = ModelControl.reduceVariablesInt(labelsInt,
      labelsIntRaw, variablesIntRaw);

    float[] boundingbox = _view3DControl.getBoundingBoxOfModels();

    float distance = _view3DControl.getDistance();

    if (boundingbox != null && distance > 0) {
      _view2DControl.showPartialViewDialog(partialViewConfiguration, distance,
        boundingbox, labelsInt, variablesInt);
    }
  }

  public void showVectorConfigurationDialog() {
    VectorArrowConfiguration vectorArrowConfiguration = _view3DControl
      .getVectorArrowConfiguration();

    // Float labels are placed before integer labels in the list offered for arrows.
    String[][] labelsFloatRaw = _view3DControl.getLabelsFloat();
    String[][] labelsIntRaw = _view3DControl.getLabelsInt();
    String[] labelsFloat = ModelControl.reduceLabels(labelsFloatRaw);
    String[] labelsInt = ModelControl.reduceLabels(labelsIntRaw);

    String[] variableLabels = Common.joinStringArray(labelsFloat, labelsInt);
    _view2DControl.showVectorConfigurationDialog(vectorArrowConfiguration,
      variableLabels);
  }

  public void showExtractDataAlongLineDialog() {
    // The bounding box is passed on even when it is null.
    float[] boundingbox = _view3DControl.getBoundingBoxOfModels();

    _view2DControl.showExtractDataAlongLineDialog(boundingbox);
  }

  @Override
  public void showComputeParticlePathLineDialog(String[] filePaths,
                                                SetParticlePathLineFileListener listener) {
    _view2DControl.showComputeParticlePathLineDialog(filePaths, listener);
  }

  @Override
  public void setModelDrawers(ModelDrawer[] modelDrawers) {
    _view3DControl.setModelDrawers(modelDrawers);
  }

  @Override
  public int[] setColorBarPositionAndSize(int barPos,
                                          int barWidth,
                                          int barHeight) {
    // The array returned by the 3D view is passed back to the caller unchanged.
    return _view3DControl
      .setColorBarPositionAndSize(barPos, barWidth, barHeight);
  }

  @Override
  public void setColorDistribution(int type,
                                   int nDelimiters,
                                   float[] delimitPositions,
                                   float[][] delimitColors) {
    _view3DControl.setColorDistribution(type, nDelimiters, delimitPositions,
      delimitColors);
  }

  @Override
  public void setColorRange(float rangeMin,
                            float rangeMax,
                            boolean fixRange) {
    _view3DControl.setColorRange(rangeMin, rangeMax, fixRange);
  }

  @Override
  public void setColorRangeAuto(boolean fixRange) {
    _view3DControl.setColorRangeAuto(fixRange);
  }

  /**
   * Expects "width,height". " 800 , 600" gives 800 x 600, and "800,600,1" ignores the third field.
   * "800", "0,600" and "a,b" are dropped silently, because parsing throws or a side is not
   * positive.
   */
  private void setWindowSize(String parameter) {
    if (parameter != null) {
      String[] split = parameter.split(",");
      boolean isOK = false;
      int width = 0;
      int height = 0;
      try {
        width = Integer.parseInt(split[0].trim());
        height = Integer.parseInt(split[1].trim());
        if (width > 0 && height > 0) isOK = true;
      } catch (Exception e) {

      }
      if (isOK) {
        _view2DControl.setWindowSize(width, height);
      }
    }
  }

  private void showSetParameterDialog(String command) {
    if (command != null) {
      // Each command picks a parameter-type code and an initial text. The commands match those
      // handled by the setParameter overloads below. Only particleDistance pre-fills the current
      // value, for example 0.5 gives "0.5". The buffer-size and chart-height dialogs start at
      // 1000000 and 600, and the others start empty.
      if (command.equalsIgnoreCase("pickByParticleID")) {
        int parameterType = 100;
        String initialText = null;
        _view2DControl
          .showSetParameterDialog(command, parameterType, initialText);
      } else if (command.equalsIgnoreCase("pickByNodeID")) {
        int parameterType = 100;
        String initialText = null;
        _view2DControl
          .showSetParameterDialog(command, parameterType, initialText);
      } else if (command.equalsIgnoreCase("setWindowSize")) {
        int parameterType = 500;
        String initialText = null;
        _view2DControl
          .showSetParameterDialog(command, parameterType, initialText);
      } else if (command.equalsIgnoreCase("modulusForDisplacement")) {
        int parameterType = 200;
        String initialText = null;
        _view2DControl
          .showSetParameterDialog(command, parameterType, initialText);
      } else if (command.equalsIgnoreCase("particleDistance")) {
        int parameterType = 210;
        float distance = _view3DControl.getDistance();
        String initialText = "" + distance;
        _view2DControl
          .showSetParameterDialog(command, parameterType, initialText);
      } else if (command.equalsIgnoreCase("selectBufferSize")) {
        int parameterType = 110;
        String initialText = Integer
          .toString(1000000);
        _view2DControl
          .showSetParameterDialog(command, parameterType, initialText);
      } else if (command.equalsIgnoreCase("setChartHeight")) {
        int parameterType = 110;
        String initialText = Integer.toString(600);
        _view2DControl
          .showSetParameterDialog(command, parameterType, initialText);
      }
    }
  }

  @Override
  public void setParameter(String command,
                           int parameter) {
    // Every non-null command triggers a redraw, even one the Impl does not recognise.
    if (command != null) {
      setParameterIntImpl(command, parameter);

      reDrawView3D();
    }
  }

  @Override
  public void setParameter(String command,
                           float parameter) {
    if (command != null) {
      setParameterFloatImpl(command, parameter);

      reDrawView3D();
    }
  }

  @Override
  public void setParameter(String command,
                           String parameter) {
    if (command != null) {
      setParameterStringImpl(command, parameter);

      reDrawView3D();
    }
  }

  private void setParameterIntImpl(String command,
                                   int parameter) {
    if (command != null) {
      // Pick commands select by ID in volume 0, type 1 for particles and 5 for nodes. These are
      // the same codes that action(String, boolean) uses for particle and node visibility.
      if (command.equalsIgnoreCase("selectBufferSize")) {
        _view3DControl.setSelectBufferSize(parameter);
      } else if (command.equalsIgnoreCase("pickByParticleID")) {
        int volumeID = 0;
        int type = 1;
        int id = parameter;
        _view3DControl.setSelectedID(volumeID, type, id);
      } else if (command.equalsIgnoreCase("pickByNodeID")) {
        int volumeID = 0;
        int type = 5;
        int id = parameter;
        _view3DControl.setSelectedID(volumeID, type, id);
      } else if (command.equalsIgnoreCase("setChartHeight")) {
        _view3DControl.setChartHeight(parameter);
      }
    }
  }

  private void setParameterFloatImpl(String command,
                                     float parameter) {
    if (command != null) {
      // particleDistance is routed through setParticleDistance, which uses an executer and a
      // progress dialog. setViewParametersImpl instead calls setParticleDistanceImpl directly.
      if (command.equalsIgnoreCase("modulusForDisplacement")) {
        _view3DControl.setModulusForDisplacement(parameter);
      } else if (command.equalsIgnoreCase("particleDistance")) {
        setParticleDistance(parameter);
      }
    }
  }

  private void setParameterStringImpl(String command,
                                      String parameter) {
    if (command != null) {
      // stepNumber is also set here by importFilesImpl after a result file is read.
      if (command.equalsIgnoreCase("stepNumber")) {
        _view3DControl.setStepNumber(parameter);
      } else if (command.equalsIgnoreCase("setWindowSize")) {
        setWindowSize(parameter);
      }
    }
  }

  @Override
  public void setPartialViewConfiguration(PartialViewConfiguration configuration) {
    // Both configuration setters replace the view's configuration and redraw at once.
    _view3DControl.setPartialViewConfiguration(configuration);

    reDrawView3D();
  }

  @Override
  public void setVectorArrowConfiguration(VectorArrowConfiguration configuration) {
    _view3DControl.setVectorArrowConfiguration(configuration);

    reDrawView3D();
  }

  @Override
  public boolean checkViewParameters(String command,
                                     String[] params) {
    // Local check first. Only a particleDistance command whose first parameter parses as a float
    // passes here, for example ["0.25"]. Anything else, including particleDistance with no or bad
    // parameters, goes to View3DControl.checkViewParameters. The first if always runs because isOK
    // starts false.
    boolean isOK = false;
    boolean toSetParams = false;
    if (!isOK) {
      isOK = setViewParametersImpl(command, params, toSetParams);
    }

    if (!isOK) {
      isOK = _view3DControl.checkViewParameters(command, params);
    }

    return isOK;
  }

  @Override
  public void setViewParameters(String command,
                                String[] params) {
    // Both handlers always run. The local one applies particleDistance, and the same command and
    // parameters are still passed to View3DControl.
    boolean toSetParams = true;
    setViewParametersImpl(command, params, toSetParams);

    _view3DControl.setViewParameters(command, params);
  }

  /**
   * Process command and set view parameters.
   * 
   * @param commandRaw
   *          command to be processed
   * @param params
   *          Parameter values of command
   * @param toSetParams
   *          Set values to view control. If this parameter is false, only
   *          parameters of command are examined.
   * @return
   */
  private boolean setViewParametersImpl(String commandRaw,
                                        String[] params,
                                        boolean toSetParams) {
    // The command is trimmed, so " particleDistance " matches. A null params or a missing or
    // unparsable params[0] throws inside the try, is caught, and leaves isOK false.
    boolean isOK = false;
    String command = null;
    if (commandRaw != null) {
      command = commandRaw.trim();
    }

    if (command != null) {
      int paramsLength = 0;
      if (params != null) {
        paramsLength = params.length;
      }

      if (command.equalsIgnoreCase("particleDistance")) {
        float distance = 0;
        try {
          distance = Float.parseFloat(params[0].trim());
          isOK = true;
        } catch (Exception e) {

        }

        if (toSetParams && isOK) {
          // Runs on the calling thread with no progress dialog.
          setParticleDistanceImpl(distance, null);
        }
      }
    }

    return isOK;
  }

  @Override
  public void getNewSimpleFigureID(int nIDs,
                                   int[] buffer) {
    _view3DControl.getNewSimpleFigureID(nIDs, buffer);
  }

  @Override
  public void setSimpleFigureData(int id,
                                  int type,
                                  float[] data) {
    _view3DControl.setSimpleFigureData(id, type, data);
  }

  @Override
  public void disableSimpleFigure(int id) {
    _view3DControl.disableSimpleFigure(id);
  }

  @Override
  public void setStateOfVisibleMenus(ViewConfiguration viewConfiguration) {
    _view2DControl.setStateOfVisibleMenus(viewConfiguration);
  }

  @Override
  public ModelDrawer[] getModelDrawers() {
    return _view3DControl.getModelDrawers();
  }

  private void convertVTKFiles() {
    String title = _rm
      .getString("dialog.importMultipleFiles.convertVTKFiles.title");
    // Paths come from the multi-file dialog. A progress dialog is created before the executer
    // starts, and a null result converts nothing.
    String[] filePaths = _view2DControl.showImportMultiFilesDialog(title);

    if (filePaths != null) {
      SingleBarMonitorDialog monitorDialog = _view2DControl
        .showSingleBarMonitorDialog();
      new ConvertVTKExecuter(this, filePaths, monitorDialog);
    }
  }

  public void convertVTKFiles(String[] filePaths,
                              SingleBarMonitorDialog monitorDialog) {
    // monitorDialog is used at once, so callers must pass a non-null dialog. Same disable, work,
    // enable pattern as the other Impl methods, with an indeterminate bar.
    monitorDialog.setIndeterminate(true);
    monitorDialog.setVisible(true);

    setEnabled(false);

    _logger.info("Start converting files.");

    _modelControl.convertVTKFiles(Common.toFileArray(filePaths), monitorDialog);

    _logger.info("Finish converting files.");

    setEnabled(true);
    if (monitorDialog != null) {
      monitorDialog.setVisible(false);
    }
  }

  private void saveParticleAsDat() {
    // Offers the input-file extension from the resources as the only filter. All drawers go to
    // ModelControl, and a null choice saves nothing.
    String extensionDAT = _rm.getString("extension.input.name");
    String descriptionDAT = _rm
      .getString("extension.input.description");

    ExtensionFileFilter[] filters = new ExtensionFileFilter[1];
    filters[0] = new ExtensionFileFilter(true);
    filters[0].setExtensions(extensionDAT, true);
    filters[0].setDescription(descriptionDAT);

    File file = showSaveFileDialog(null, filters);
    if (file != null) {
      ModelDrawer[] modelDrawers = getModelDrawers();
      _modelControl.saveParticleAsDat(modelDrawers, file);
    }
  }

  private void saveParticleStatistic() {
    // Stops with an error dialog when no model is loaded. The option dialog returns -1 on cancel,
    // 0 for the current variable (its name is formatted into the label) and 1 for all variables.
    ModelDrawer[] modelDrawers = getModelDrawers();
    if (modelDrawers == null || modelDrawers.length == 0) {
      String message = _rm.getString("error.saveStatistic.noModel.message");
      String title = _rm.getString("error.saveStatistic.noModel.title");
      showErrorMessageDialog(message, title);
      return;
    }

    // Paths come from the model list dialog and are passed to ModelControl with the drawers.
    String[] filePaths = _view2DControl.getFilePathsOfModelListDialog();
    String variableName = _view3DControl.getCurrentVariableName();

    final int INDEX_CURRENT = 0;
    final int INDEX_ALL = 1;

    String message = _rm.getString("dialog.confirm.saveParticleStatistic.message");
    String title = _rm.getString("dialog.confirm.saveParticleStatistic.title");
    String[] options = new String[2];
    options[INDEX_CURRENT] = String.format(_rm.getString("dialog.confirm.saveParticleStatistic.currentVariable"), variableName);
    options[INDEX_ALL] = String.format(_rm.getString("dialog.confirm.saveParticleStatistic.allVariables"));

    int result = _view2DControl.showSelectOptionDialog(message, title, options);
    if (result == -1) {
      _logger.info("cancel : save particle statistic");
      return;
    }

    boolean toCalculateAllVariables = result == INDEX_ALL;

    // No filter is offered, so any file name can be chosen; a null result saves nothing.
    ExtensionFileFilter[] filters = null;
    File file = showSaveFileDialog(null, filters);
    if (file != null) {
      _modelControl.saveParticleStatistic(file.getAbsolutePath(), variableName,
        modelDrawers, filePaths, toCalculateAllVariables);
    }
  }

  private void showValueCalculationSettingDialog() {
    _view2DControl.showValueCalculationSettingDialog(this, getValueCalculationManager());
  }

  @Override
  public ValueCalculationManager getValueCalculationManager() {
    // Returns ModelControl's manager after refreshing its old labels from the first loaded model,
    // so the settings dialog sees the present variables.
    ValueCalculationManager valueCalculationManager = _modelControl.getValueCalculationManager();

    ModelDrawer[] drawers = getModelDrawers();
    updatelueCalculationManager(drawers, valueCalculationManager);

    return valueCalculationManager;
  }

  /**
   * Set the labels and numerical types of the first particle model to
   * {@link ValueCalculationManager} as old labels.
   * 
   * @param drawers
   * @param valueCalculationManager
   */
  public static void updatelueCalculationManager(ModelDrawer[] drawers, ValueCalculationManager valueCalculationManager) {
    // Only drawers[0] is read, and only when it is a ParticleDrawer; otherwise the manager is left
    // as it was. Labels, numerical types and the three created-value counts are copied in one
    // setLablesOld call.
    if (drawers != null && drawers.length > 0 && drawers[0] instanceof ParticleDrawer) {
      ParticleDrawer particleDrawer = (ParticleDrawer) drawers[0];
      ParticleModel particleModel = particleDrawer.getModel();
      String[] labelsRaw = particleModel.getLabelsRaw();
      int[] _numericalTypes = particleModel.getNumericalTypes();
      String[] labelsInt = particleModel.getLabelsInt();
      String[] labelsFloat = particleModel.getLabelsFloat();
      int nCreatedValuesRaw = particleModel.getNumCreatedValuesRaw();
      int nCreatedValuesInt = particleModel.getNumCreatedValuesInt();
      int nCreatedValuesFloat = particleModel.getNumCreatedValuesFloat();

      valueCalculationManager.setLablesOld(labelsRaw, _numericalTypes, labelsInt, labelsFloat, nCreatedValuesRaw, nCreatedValuesInt, nCreatedValuesFloat);
    }
  }

  @Override
  public void setValueCalculationManager(ValueCalculationManager valueCalculationManager) {
    // Ignored unless advance functions are on and the manager is non-null. The manager is then
    // stored in ModelControl and applied to every particle model, and the colour-meaning menus are
    // rebuilt from the resulting labels.
    if (!getEnabledAdvanceFunctions()) {
      return;
    }
    if (valueCalculationManager == null) {
      return;
    }

    _modelControl.setValueCalculationManager(valueCalculationManager);
    ModelDrawer[] drawers = getModelDrawers();
    String[] labelsExceptCoords = getVariableNamesApplyingValueCalculationManager(drawers, valueCalculationManager);
    if (labelsExceptCoords != null) {
      setVariableNames(labelsExceptCoords);
    }
  }

  public static String[] getVariableNamesApplyingValueCalculationManager(ModelDrawer[] drawers, ValueCalculationManager valueCalculationManager) {
    // Changes the models: createValueForParticleModel runs on each particle model before its raw
    // labels are read. Labels that IOUtil recognises as coordinates are dropped and the rest kept
    // in drawer order, duplicates included. If x, y and z are recognised, two particle models
    // labelled x, y, z, p give [p, p]. Mesh labels are taken as they are, and other drawer types
    // add nothing.
    if (drawers == null || valueCalculationManager == null) {
      return null;
    }

    String[] labelsExceptCoords = null;

    // An empty drawer array skips this block, so null is returned, just as for a null argument.
    if (drawers != null && drawers.length > 0) {
      ArrayList<String> listLabelsExceptCoords = new ArrayList<String>();

      for (int i = 0; i < drawers.length; i++) {
        String[] labelsRawNew = null;

        if (drawers[i] instanceof ParticleDrawer) {
          ParticleDrawer particleDrawer = (ParticleDrawer) drawers[i];
          ParticleModel particleModel = particleDrawer.getModel();
          valueCalculationManager.createValueForParticleModel(particleModel);

          labelsRawNew = particleModel.getLabelsRaw();
        } else if (drawers[i] instanceof MeshDrawer) {
          MeshDrawer meshDrawer = (MeshDrawer) drawers[i];
          MeshModel meshModel = meshDrawer.getModel();
          labelsRawNew = meshModel.getLabelsRaw();
        }

        if (labelsRawNew != null) {
          for (int iLabel = 0; iLabel < labelsRawNew.length; iLabel++) {
            if (!IOUtil.isCoordinateXYZLabel(labelsRawNew[iLabel])) {
              listLabelsExceptCoords.add(labelsRawNew[iLabel]);
            }
          }
        }
      }

      // The collected labels are copied into an array of exactly their count.
      labelsExceptCoords = new String[listLabelsExceptCoords.size()];
      for (int i = 0; i < listLabelsExceptCoords.size(); i++) {
        labelsExceptCoords[i] = listLabelsExceptCoords.get(i);
      }
    }

    return labelsExceptCoords;
  }
}
