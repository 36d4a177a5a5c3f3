/*
 * Builds the particle viewer's main frame around a rendering component supplied by the caller: a
 * menu bar, a toolbar of viewpoint buttons and combo boxes, and a two-field status bar. It turns
 * user actions into command strings for a View2DEventListener. Menu items, check boxes and buttons
 * are made by the get... helpers, which mostly take their label from ResourceManager using the
 * command as key and record the command in one of two sets; actionPerformed then picks the
 * listener call by set membership, sending plain commands alone and check box commands with their
 * new selected state. The same frame opens the application's dialogs and file choosers, keeps a
 * few dialogs for reuse, and syncs menu state when asked. Static helpers round a value range to
 * even tick steps and draw a JFreeChart line chart into a BufferedImage, while window geometry is
 * read from UserControl in the constructor and written back by saveWindowPosition.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;

import jp.fenmevel.java.viewer.particleViewer.control.ImportFilesListener;
import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.control.ModelControlListener;
import jp.fenmevel.java.viewer.particleViewer.control.PartialViewConfigurationListener;
import jp.fenmevel.java.viewer.particleViewer.control.SetParticlePathLineFileListener;
import jp.fenmevel.java.viewer.particleViewer.control.UserControl;
import jp.fenmevel.java.viewer.particleViewer.control.ValueCalculationListener;
import jp.fenmevel.java.viewer.particleViewer.control.ValueCalculationManager;
import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.image.ImageLoader;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.render.PartialViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.VectorArrowConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * Acts as its own ActionListener and WindowListener, so every registered menu item and button
 * reports to actionPerformed, and a close request from the window manager becomes the exit
 * command.
 */
public class View2D extends JFrame implements ActionListener, WindowListener {
	
	/**
	 * Command strings form a dot-separated hierarchy and also serve as ResourceManager keys:
	 * getMenu, getMenuItem, getCheckBoxMenuItem and getButton look up the visible label with the
	 * command itself, so changing a constant's text also needs a matching resource entry.
	 */
	static public final String COMMAND_FILE = "menu.file";
	static public final String COMMAND_FILE_OPEN = COMMAND_FILE + ".open";
	static public final String COMMAND_FILE_OPEN_MULTIPLE_FILES = COMMAND_FILE + ".openMultipleFiles";
	static public final String COMMAND_FILE_OPEN_DYNAMIC_ANALYSIS_RESULT = COMMAND_FILE + ".openDynamicAnalysisResultFiles";
	static public final String COMMAND_FILE_EXPORT = COMMAND_FILE + ".export";
	/**
	 * No dot is inserted here, so the value is "menu.file.exportSTL" rather than a child key; the
	 * PCH constant below follows the same pattern.
	 */
	static public final String COMMAND_FILE_EXPORT_STL = COMMAND_FILE_EXPORT + "STL";
	static public final String COMMAND_FILE_EXPORT_PCH = COMMAND_FILE_EXPORT + "PCH";
	static public final String COMMAND_FILE_PROPERTY = COMMAND_FILE + ".property";
	static public final String COMMAND_FILE_DELETE_CACHE = COMMAND_FILE + ".deleteCache";
	static public final String COMMAND_FILE_RECENT_FILES = COMMAND_FILE + ".recentFiles";
	static public final String COMMAND_FILE_RECENT_FILES_CLEAR = COMMAND_FILE_RECENT_FILES + ".clear";
	/**
	 * Not a resource key: updateRecentFileList prepends it to a file path, so the path /data/a.dat
	 * yields the command "RecentFiles:/data/a.dat", carrying the path itself after this prefix.
	 */
	static public final String COMMAND_FILE_RECENT_FILES_PRESET = "RecentFiles:";
	static public final String COMMAND_FILE_REBOOT = COMMAND_FILE + ".reboot";
	static public final String COMMAND_FILE_EXIT = COMMAND_FILE + ".exit";
	
	static public final String COMMAND_VIEW = "menu.view";
	static public final String COMMAND_VIEW_PARTICLE = COMMAND_VIEW + ".particle";
	static public final String COMMAND_VIEW_NODE = COMMAND_VIEW + ".node";
	static public final String COMMAND_VIEW_EDGE = COMMAND_VIEW + ".edge";
	static public final String COMMAND_VIEW_MAIN_EDGE = COMMAND_VIEW + ".mainEdge";
	static public final String COMMAND_VIEW_BAR_EDGE = COMMAND_VIEW + ".barEdge";
	static public final String COMMAND_VIEW_FACE = COMMAND_VIEW + ".face";
	static public final String COMMAND_VIEW_AXIS = COMMAND_VIEW + ".axis";
	static public final String COMMAND_VIEW_MINMAX = COMMAND_VIEW + ".minMax";
	static public final String COMMAND_VIEW_COLORBAR = COMMAND_VIEW + ".colorBar";
	static public final String COMMAND_VIEW_LIGHT = COMMAND_VIEW + ".light";
	static public final String COMMAND_VIEW_REVERSE = COMMAND_VIEW + ".reverse";
	static public final String COMMAND_VIEW_REGENERATE_MESH = COMMAND_VIEW + ".regenerateMesh";
	static public final String COMMAND_VIEW_BOTH_SIDE = COMMAND_VIEW + ".bothSide";
	static public final String COMMAND_VIEW_VECTOR_ARROW = COMMAND_VIEW + ".vectorArrow";
	static public final String COMMAND_VIEW_PLANE_OF_PARTIAL_VIEW= COMMAND_VIEW + ".planeOfPartialView";
	static public final String COMMAND_VIEW_PICK_BY_PARTICLE_ID = COMMAND_VIEW + ".pickByParticleID";
	static public final String COMMAND_VIEW_PICK_BY_NODE_ID = COMMAND_VIEW + ".pickByNodeID";
	static public final String COMMAND_VIEW_CHANGE_PROJECTION = COMMAND_VIEW + ".projection";
	static public final String COMMAND_VIEW_CHANGE_PROJECTION_PERSPECTIVE = COMMAND_VIEW_CHANGE_PROJECTION + ".perspective";
	static public final String COMMAND_VIEW_CHANGE_PROJECTION_ORTHOGRAPHIC = COMMAND_VIEW_CHANGE_PROJECTION + ".orthographic";
	static public final String COMMAND_VIEW_VIEWPOINT = COMMAND_VIEW + ".viewpoint";
	/**
	 * buildUI appends a dot and a display ID to this key for each memory slot, and the recall key
	 * below gets the same suffix, so slot i is memorised and recalled under commands that share
	 * the ID and differ in the middle segment.
	 */
	static public final String COMMAND_VIEW_VIEWPOINT_MEMORY = COMMAND_VIEW_VIEWPOINT + ".memorizeViewpoint";
	static public final String COMMAND_VIEW_VIEWPOINT_RECALL = COMMAND_VIEW_VIEWPOINT + ".recallViewpoint";
	static public final String COMMAND_VIEW_VIEWPOINT_AUTO_FITTING = COMMAND_VIEW_VIEWPOINT + ".autoFitting";
	/**
	 * The six reserved and six rotate commands are each bound twice, once to a menu item and once
	 * to an icon button in the toolbar, so both controls report the identical command.
	 */
	static public final String COMMAND_VIEW_VIEWPOINT_RESERVED = COMMAND_VIEW_VIEWPOINT + ".reserved";
	static public final String COMMAND_VIEW_VIEWPOINT_RESERVED_XFORE = COMMAND_VIEW_VIEWPOINT_RESERVED + ".xFore";
	static public final String COMMAND_VIEW_VIEWPOINT_RESERVED_XBACK = COMMAND_VIEW_VIEWPOINT_RESERVED + ".xBack";
	static public final String COMMAND_VIEW_VIEWPOINT_RESERVED_YFORE = COMMAND_VIEW_VIEWPOINT_RESERVED + ".yFore";
	static public final String COMMAND_VIEW_VIEWPOINT_RESERVED_YBACK = COMMAND_VIEW_VIEWPOINT_RESERVED + ".yBack";
	static public final String COMMAND_VIEW_VIEWPOINT_RESERVED_ZFORE = COMMAND_VIEW_VIEWPOINT_RESERVED + ".zFore";
	static public final String COMMAND_VIEW_VIEWPOINT_RESERVED_ZBACK = COMMAND_VIEW_VIEWPOINT_RESERVED + ".zBack";
	static public final String COMMAND_VIEW_VIEWPOINT_ROTATE = COMMAND_VIEW_VIEWPOINT + ".rotate";
	static public final String COMMAND_VIEW_VIEWPOINT_ROTATE_XFORE = COMMAND_VIEW_VIEWPOINT_ROTATE + ".xFore";
	static public final String COMMAND_VIEW_VIEWPOINT_ROTATE_XBACK = COMMAND_VIEW_VIEWPOINT_ROTATE + ".xBack";
	static public final String COMMAND_VIEW_VIEWPOINT_ROTATE_YFORE = COMMAND_VIEW_VIEWPOINT_ROTATE + ".yFore";
	static public final String COMMAND_VIEW_VIEWPOINT_ROTATE_YBACK = COMMAND_VIEW_VIEWPOINT_ROTATE + ".yBack";
	static public final String COMMAND_VIEW_VIEWPOINT_ROTATE_ZFORE = COMMAND_VIEW_VIEWPOINT_ROTATE + ".zFore";
	static public final String COMMAND_VIEW_VIEWPOINT_ROTATE_ZBACK = COMMAND_VIEW_VIEWPOINT_ROTATE + ".zBack";
	static public final String COMMAND_VIEW_PARTICLE_STYLE = COMMAND_VIEW + ".particleStyle";
	static public final String COMMAND_VIEW_PARTICLE_REGULAR = COMMAND_VIEW_PARTICLE_STYLE + ".regular";
	static public final String COMMAND_VIEW_PARTICLE_SPECIAL = COMMAND_VIEW_PARTICLE_STYLE + ".special";
	static public final String COMMAND_VIEW_RESET_CAMERA = COMMAND_VIEW + ".resetCamera";
	static public final String COMMAND_VIEW_RENDERING_ACCELERATION = COMMAND_VIEW + ".renderingAcceleration";
	
	static public final String COMMAND_SETTINGS = "menu.settings";
	static public final String COMMAND_SETTINGS_PARTIAL_VIEW = COMMAND_SETTINGS + ".partialView";
	static public final String COMMAND_SETTINGS_DISTANCE = COMMAND_SETTINGS + ".distance";
	static public final String COMMAND_SETTINGS_VECTOR = COMMAND_SETTINGS + ".vector";
	static public final String COMMAND_SETTINGS_MODULUS_FOR_DISPLACEMENT = COMMAND_SETTINGS + ".modulusForDisplacement";
	static public final String COMMAND_SETTINGS_PICK_BUFFER_SIZE = COMMAND_SETTINGS + ".pickBufferSize";
	static public final String COMMAND_SETTINGS_COLOR = COMMAND_SETTINGS + ".color";
	static public final String COMMAND_SETTINGS_COLOR_BACKGROUND = COMMAND_SETTINGS_COLOR + ".backGround";
	static public final String COMMAND_SETTINGS_COLOR_LOWER_BOUND = COMMAND_SETTINGS_COLOR + ".lowerBound";
	static public final String COMMAND_SETTINGS_COLOR_UPPER_BOUND = COMMAND_SETTINGS_COLOR + ".upperBound";
	static public final String COMMAND_SETTINGS_COLOR_PARTICLE = COMMAND_SETTINGS_COLOR + ".particle";
	static public final String COMMAND_SETTINGS_COLOR_NODE = COMMAND_SETTINGS_COLOR + ".node";
	static public final String COMMAND_SETTINGS_COLOR_EDGE = COMMAND_SETTINGS_COLOR + ".edge";
	static public final String COMMAND_SETTINGS_COLOR_FACE = COMMAND_SETTINGS_COLOR + ".face";
	static public final String COMMAND_SETTINGS_COLOR_MEANINGS = COMMAND_SETTINGS + ".colorMeanings";
	/**
	 * Prefix placed before each variable name in makeColorMeaningMenus;
	 * getLabelForDisplayFromCommand strips it again to show the bare name when no resource exists
	 * for the full command.
	 */
	static public final String COMMAND_SETTINGS_COLOR_MEANINGS_PRESET = "variable.";
	static public final String COMMAND_SETTINGS_COLOR_RANGE = COMMAND_SETTINGS + ".colorRange";
	static public final String COMMAND_SETTINGS_COLORBAR = COMMAND_SETTINGS + ".colorBar";
	static public final String COMMAND_SETTINGS_COLORBAR_COLOR_DISTRIBUTION = COMMAND_SETTINGS_COLORBAR + ".colorDistribution";
	static public final String COMMAND_SETTINGS_COLORBAR_POSITION_AND_SIZE = COMMAND_SETTINGS_COLORBAR + ".positionAndSize";
	static public final String COMMAND_SETTINGS_CHART_HEIGHT = COMMAND_SETTINGS + ".chartHeight";
	static public final String COMMAND_SETTINGS_FONT = COMMAND_SETTINGS + ".font";
	static public final String COMMAND_SETTINGS_FONT_VARIABLE_NAME = COMMAND_SETTINGS_FONT + ".variableName";
	static public final String COMMAND_SETTINGS_FONT_COLORBAR = COMMAND_SETTINGS_FONT + ".colorBar";
	static public final String COMMAND_SETTINGS_FONT_AXIS_LABEL = COMMAND_SETTINGS_FONT + ".axisLabel";
	static public final String COMMAND_SETTINGS_WINDOW_SIZE = COMMAND_SETTINGS + ".windowSize";
	static public final String COMMAND_SETTINGS_OPTION = COMMAND_SETTINGS + ".option";
	
	static public final String COMMAND_TOOL = "menu.tool";
	static public final String COMMAND_TOOL_RENDER_MOVIE = COMMAND_TOOL + ".renderMovie";
	static public final String COMMAND_TOOL_PARTICLE_HISTORY = COMMAND_TOOL + ".particleHistory";
	/**
	 * Appended without a dot, giving "menu.tool.renderMovieByConfigurationFile".
	 */
	static public final String COMMAND_TOOL_RENDER_MOVIE_BY_CONF_FILE = COMMAND_TOOL_RENDER_MOVIE + "ByConfigurationFile";
	static public final String COMMAND_TOOL_SAVE_SCREEN_IMAGE = COMMAND_TOOL + ".saveScreenImage";
	static public final String COMMAND_TOOL_EXTRACT_DATA_ALONG_LINE = COMMAND_TOOL + ".extractDataAlongLine";
	
	static public final String COMMAND_ADVANCE = "menu.advance";
	static public final String COMMAND_ADVANCE_CONVERT_VTK = COMMAND_ADVANCE + ".convertVtk";
	static public final String COMMAND_ADVANCE_SAVE_AS_DAT = COMMAND_ADVANCE + ".saveAsDat";
	static public final String COMMAND_ADVANCE_SAVE_PARTICLE_STATISTIC = COMMAND_ADVANCE + ".saveParticleStatistic";
	static public final String COMMAND_ADVANCE_VALUE_CALCULATION = COMMAND_ADVANCE + ".valueCalculation";
	
	static public final String COMMAND_HELP = "menu.help";
	static public final String COMMAND_HELP_ABOUT = COMMAND_HELP + ".about";
	
	/**
	 * Bound to the single item of the popup that showContextMenu opens for mode 10.
	 */
	static public final String COMMAND_CONTEXT_EDIT_COORDINATES = "context.editCoordinates";
	
	/**
	 * LIST_ALPHABETS and LIST_KEY_CODES are parallel: entry i of one is a letter and entry i of
	 * the other its virtual key code, and setMnemonic depends on both holding the same 26 letters
	 * in the same order.
	 */
	private static final String[] LIST_ALPHABETS = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
		"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
	};
	
	private static final int[] LIST_KEY_CODES = {
		KeyEvent.VK_A, KeyEvent.VK_B, KeyEvent.VK_C, KeyEvent.VK_D, KeyEvent.VK_E, KeyEvent.VK_F, KeyEvent.VK_G, KeyEvent.VK_H, KeyEvent.VK_I, KeyEvent.VK_J, KeyEvent.VK_K, KeyEvent.VK_L, KeyEvent.VK_M,
		KeyEvent.VK_N, KeyEvent.VK_O, KeyEvent.VK_P, KeyEvent.VK_Q, KeyEvent.VK_R, KeyEvent.VK_S, KeyEvent.VK_T, KeyEvent.VK_U, KeyEvent.VK_V, KeyEvent.VK_W, KeyEvent.VK_X, KeyEvent.VK_Y, KeyEvent.VK_Z,
	};
	
	/**
	 * Size of _lbStatus; setStatusText ignores indices outside 0 to NUM_STATUS_LABEL - 1, and
	 * buildUI right-aligns index 1, so this cannot drop below 2 without changing buildUI.
	 */
	private static final int NUM_STATUS_LABEL = 2;
	/**
	 * Used only when UserControl holds no usable saved geometry, as decided in the constructor.
	 */
	private static final int DEFAULT_WINDOW_WIDTH = 800;
	private static final int DEFAULT_WINDOW_HEIGHT = 600;
	
	/**
	 * computeRefinedMinMax divides the value range by this count and then rounds the quotient up
	 * with refineValue, so a chart gets roughly ten grid steps or fewer.
	 */
	private static final int CHART_NUM_PARTITION = 10;
	private static final int CHART_FONT_SIZE = 24;
	/**
	 * Evaluates to 24 / 2 + 2 = 14 pixels, added to the widest tick label when createChartImage
	 * pulls the range axis inward.
	 */
	private static final int CHART_AXIS_LINE_WIDTH = CHART_FONT_SIZE / 2 + 2;
	private static final float CHART_GRIDLINE_STROKE_WIDTH = 2.0f;
	private static final float CHART_BASELINE_STROKE_WIDTH = 4.0f;
	private static final float CHART_SERIES_STROKE_WIDTH = 4.0f;
	private static final float CHART_OUTLINE_STROKE_WIDTH = 4.0f;
	
	/**
	 * Singleton fetched once in the constructor; menu labels, tooltips, the product title and
	 * confirmation texts are read from it.
	 */
	private ResourceManager _rm;
	
	/**
	 * Receives the commands from actionPerformed, windowClosing and the two combo boxes, and is
	 * handed to most dialogs so they can report back directly.
	 */
	private View2DEventListener _eventListener;
	private PartialViewConfigurationListener _partialViewConfigurationListener;
	
	/**
	 * Commands registered through addActionListenerForButton; actionPerformed sends them with
	 * action(command). The set only grows, since nothing here removes entries.
	 */
	private HashSet<String> _setCommandsOfButton;
	/**
	 * Commands of check box items; actionPerformed forwards them with the item's selected state. A
	 * command present in both sets would take the plain branch, because that set is tested first.
	 */
	private HashSet<String> _setCommandsOfSelectableButton;
	
	/**
	 * Placed in the centre of the content pane; it is also the anchor for the context popup and
	 * the component whose transfer handler setFileMenuEnabled clears.
	 */
	private JComponent _mainComponent;
	
	private JMenu _menuFile;
	/**
	 * Rebuilt from scratch by updateRecentFileList and emptied by clearRecentFileList.
	 */
	private JMenu _menuRecentFiles;
	
	/**
	 * The view check boxes are kept as fields so setStateOfVisibleMenus can set them from a
	 * ViewConfiguration.
	 */
	private JCheckBoxMenuItem _mcbViewParticle;
	private JCheckBoxMenuItem _mcbViewNode;
	private JCheckBoxMenuItem _mcbViewEdge;
	private JCheckBoxMenuItem _mcbViewMainEdge;
	private JCheckBoxMenuItem _mcbViewBarEdge;
	private JCheckBoxMenuItem _mcbViewFace;
	private JCheckBoxMenuItem _mcbViewAxis;
	private JCheckBoxMenuItem _mcbViewMinMax;
	private JCheckBoxMenuItem _mcbViewColorBar;
	private JCheckBoxMenuItem _mcbViewLight;
	private JCheckBoxMenuItem _mcbViewReverse;
	private JCheckBoxMenuItem _mcbViewBothSide;
	private JCheckBoxMenuItem _mcbViewVectorArrow;
	private JCheckBoxMenuItem _mcbPlaneOfPartialView;
	
	/**
	 * Both radio items share one ButtonGroup created in buildUI, so selecting one clears the
	 * other.
	 */
	private JRadioButtonMenuItem _mrbChangeProjectionPerspective;
	private JRadioButtonMenuItem _mrbChangeProjectionOrthographic;
	
	private JMenu _menuColorMeanings;
	/**
	 * Null until makeColorMeaningMenus receives at least one variable name; setColorMeaningMenu
	 * returns early while it is null.
	 */
	private JRadioButtonMenuItem[] _rbColorMeaningsItems;
	
	private JMenu _menuAdvance;
	private JMenuItem _miConvertVtk;
	private JMenuItem _miSaveAsDat;
	private JMenuItem _miSaveParticleStatistic;
	private JMenuItem _miValueCalculation;

	/**
	 * Toolbar counterpart of the color-meaning radio menu with the same commands; created empty
	 * and filled by makeColorMeaningMenus.
	 */
	private ComboBoxWithCommand _comboboxColorMeanings;

	private JPopupMenu _contextEditCoordinates;
	
	/**
	 * Product name and version read from resources; the overridden setTitle puts it in front of
	 * every title.
	 */
	private String _productName;
	
	/**
	 * Non-editable text fields form the status bar; unlike labels, their text can still be
	 * selected.
	 */
	private JTextField[] _lbStatus;
	
	/**
	 * Created on first use by getFileChooser and shared by all open and save methods, so the
	 * chooser keeps its current directory between calls; each method resets selection mode,
	 * multi-selection and filters before showing it.
	 */
	private JFileChooser _fileChooser;
	
	/**
	 * Dialogs that hideAllDialogs closes; only the color chooser, color range and parameter
	 * dialogs are added, each when first created.
	 */
	private HashSet<JDialog> _setDialogs;
	
	private ChooseColorDialog _dialogChooseColor;
	private SetParameterDialog _dialogSetParameter;
	private ColorRangeDialog _dialogColorRange;
	/**
	 * Created once by showModelListDialog and reused; it is not added to _setDialogs, so
	 * hideAllDialogs leaves it open.
	 */
	private ModelListDialog _dialogModelList;
	
	private AboutDialog _dialogAbout;
	
	private PartialViewDialog _dialogPartialView;
	private FontChooserDialog _dialogFontChooser;
	private PointStyleChooserDialog _dialogPointStyleChooser;
	private OptionDialog _dialogOption;
	
	
	private ChangeColorBarPositionAndSizeDialog _dialogChangeColorBarPositionAndSize;
	private ChangeColorDistributionDialog _dialogChangeColorDistribution;
	private SingleBarMonitorDialog _dialogSingleBarMonitor;
	private DoubleBarMonitorDialog _dialogDoubleBarMonitor;
	private CopyableInformationDialog _dialogCopyableInformation;
	
	private RenderMovieDialog _dialogRenderMovie;
	private ImportMultiFilesDialog _dialogImportMultiFiles;
	private PropertiesDialog _dialogProperties;
	
	private VectorConfigurationDialog _dialogVectorConfiguration;
	
	private StartMovieRenderingDialog _dialogStartMovieRendering;
	
	private ExtractDataAlongLineDialog _dialogExtractDataAlongLine;
	
	private ComputeParticlePathLineDialog _dialogComputeParticlePathLine;
	private EditCoordinatesDialog _dialogEditCoordinates;

	/**
	 * Fields the build depends on are set first: buildUI calls _eventListener.setFont and the
	 * registration helpers write into the two command sets, so assigning the listener or creating
	 * the sets after buildUI would throw a NullPointerException.
	 */
	public View2D(View2DEventListener eventListener, PartialViewConfigurationListener partialViewConfigurationListener, JComponent component) {
		// Registers the frame as its own window listener, which routes the close button to
		// windowClosing.
		addWindowListener(this);
		
		_rm = ResourceManager.getInstance();
		
		_eventListener = eventListener;
		_partialViewConfigurationListener = partialViewConfigurationListener;
		_mainComponent = component;
		
		_setCommandsOfButton = new HashSet<String>();
		_setCommandsOfSelectableButton = new HashSet<String>();
		
		_setDialogs = new HashSet<JDialog>();
		
		// super.setTitle is used because the overridden setTitle prepends _productName, which
		// would show the name twice.
		_productName = _rm.getString("Product.name") + " " + _rm.getString("Product.version");
		super.setTitle(_productName);
		
		// With DISPOSE_ON_CLOSE the frame is disposed after windowClosing has sent the exit
		// command, whatever the listener does with that command.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		buildUI();
		
		UserControl userControl = UserControl.getInstance();
		int width = userControl.getOnExitWindowWidth();
		int height = userControl.getOnExitWindowHeight();
		int x = userControl.getOnExitWindowPositionX();
		int y = userControl.getOnExitWindowPositionY();
		// Saved geometry is used only when width, height, x and y are all zero or above; a single
		// negative value, for example x = -8, sends the window to the default 800 by 600 size
		// centred on the screen.
		if (0 <= width && 0 <= height && 0 <= x && 0 <= y) {
			//ウィンドウの大きさと位置を復元
			setSize(new Dimension(width, height));
			setLocation(x, y);
		} else {
			//デフォルトのウィンドウサイズ
			setSize(new Dimension(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT));
			//中央にこのウィンドウを配置
			setLocationRelativeTo(null);
		}
		
	}
	
	/**
	 * Builds the whole frame once: look and feel, default fonts, menus, the status bar, the
	 * context popup, the toolbar, and finally the content pane layout. Items are created first and
	 * attached to their menus further down, so a new item needs both a get... call and an add call
	 * below.
	 */
	private void buildUI() {
		try {
			// A failure to load the system look and feel is only printed, and construction
			// continues with the current one.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A throwaway JLabel supplies the platform's default font; each of the three fonts for
		// which UserControl returns null is seeded with it through the listener, under the font
		// chooser's target keys.
		JLabel tmpLabel = new JLabel();
		Font font = tmpLabel.getFont();
		Font fontVariableName = UserControl.getInstance().getFontForVariableName();
		Font fontColorBar = UserControl.getInstance().getFontForColorBar();
		Font fontAxisLabel = UserControl.getInstance().getFontForAxisLabel();
		if (fontVariableName == null) {
			_eventListener.setFont("dialog.fontChooser.target.variableName", font);
		}
		if (fontColorBar == null) {
			_eventListener.setFont("dialog.fontChooser.target.colorBar", font);
		}
		if (fontAxisLabel == null) {
			_eventListener.setFont("dialog.fontChooser.target.axisLabel", font);
		}
		
		// Loads the frame icon; index 0 is the only image given to this loader.
		ImageLoader imageLoader = new ImageLoader("duffy16.gif");
		setIconImage(imageLoader.getImage(0));
		
		// ----- メニューの作成 -----
		JMenuBar menubar = new JMenuBar();
		setJMenuBar(menubar);

		// 「ファイル」メニューの作成
		_menuFile   = getMenu(COMMAND_FILE, "F");
		// Mnemonic letters are passed as strings and resolved by setMnemonic, which also appends
		// them to the label, for instance "(O)".
		JMenuItem miFileOpen       = getMenuItem(COMMAND_FILE_OPEN, "O");
		JMenuItem miFileOpenMultipleFiles       = getMenuItem(COMMAND_FILE_OPEN_MULTIPLE_FILES, "M");
		JMenuItem miFileOpenDynamicAnalysis       = getMenuItem(COMMAND_FILE_OPEN_DYNAMIC_ANALYSIS_RESULT, "S");
		JMenu     menuExport   = getMenu(COMMAND_FILE_EXPORT, "E");
		JMenuItem miExportSTL         = getMenuItem(COMMAND_FILE_EXPORT_STL, "S");
		JMenuItem miExportPCH           = getMenuItem(COMMAND_FILE_EXPORT_PCH, "P");
		JMenuItem miFileProperty   = getMenuItem(COMMAND_FILE_PROPERTY, "P");
		JMenuItem miFileDeleteCache = getMenuItem(COMMAND_FILE_DELETE_CACHE, "D");
		_menuRecentFiles    = getMenu(COMMAND_FILE_RECENT_FILES, "H");
		JMenuItem miFileReboot   = getMenuItem(COMMAND_FILE_REBOOT, "R");
		JMenuItem miFileExit       = getMenuItem(COMMAND_FILE_EXIT, "X");
		
		// 「ビュー」メニューの作成
		JMenu menuView  = getMenu(COMMAND_VIEW, "V");
		// Initial check states; setStateOfVisibleMenus later replaces them with values from a
		// ViewConfiguration.
		_mcbViewParticle  = getCheckBoxMenuItem(COMMAND_VIEW_PARTICLE, "P", true);
		_mcbViewNode  = getCheckBoxMenuItem(COMMAND_VIEW_NODE, "N", false);
		_mcbViewEdge  = getCheckBoxMenuItem(COMMAND_VIEW_EDGE, "E", false);
		_mcbViewMainEdge  = getCheckBoxMenuItem(COMMAND_VIEW_MAIN_EDGE, "M", false);
		_mcbViewBarEdge  = getCheckBoxMenuItem(COMMAND_VIEW_BAR_EDGE, "B", true);
		_mcbViewFace  = getCheckBoxMenuItem(COMMAND_VIEW_FACE, "F", true);
		_mcbViewAxis  = getCheckBoxMenuItem(COMMAND_VIEW_AXIS, "A", true);
		_mcbViewMinMax  = getCheckBoxMenuItem(COMMAND_VIEW_MINMAX, "M", false);
		_mcbViewColorBar  = getCheckBoxMenuItem(COMMAND_VIEW_COLORBAR, "C", true);
		_mcbViewLight  = getCheckBoxMenuItem(COMMAND_VIEW_LIGHT, "L", true);
		_mcbViewReverse  = getCheckBoxMenuItem(COMMAND_VIEW_REVERSE, "R", false);
		_mcbViewBothSide  = getCheckBoxMenuItem(COMMAND_VIEW_BOTH_SIDE, "B", false);
		_mcbViewVectorArrow  = getCheckBoxMenuItem(COMMAND_VIEW_VECTOR_ARROW, "V", false);
		_mcbPlaneOfPartialView = getCheckBoxMenuItem(COMMAND_VIEW_PLANE_OF_PARTIAL_VIEW, "P", false);
		JMenuItem miRegenerateMesh = getMenuItem(COMMAND_VIEW_REGENERATE_MESH, "X");
		JMenuItem miPickByParticleID = getMenuItem(COMMAND_VIEW_PICK_BY_PARTICLE_ID, "I");
		JMenuItem miPickByNodeID = getMenuItem(COMMAND_VIEW_PICK_BY_NODE_ID, "I");
		JMenu menuChangeProjection = getMenu(COMMAND_VIEW_CHANGE_PROJECTION, "J");
		_mrbChangeProjectionPerspective = getRadioButtonMenuItem(COMMAND_VIEW_CHANGE_PROJECTION_PERSPECTIVE, "P");
		_mrbChangeProjectionOrthographic = getRadioButtonMenuItem(COMMAND_VIEW_CHANGE_PROJECTION_ORTHOGRAPHIC, "O");

		JMenu menuViewpoint = getMenu(COMMAND_VIEW_VIEWPOINT, "S");
		JMenu menuViewpointMemory = getMenu(COMMAND_VIEW_VIEWPOINT_MEMORY, "M");
		// The number of viewpoint slots comes from UserControl, and both the memorise and recall
		// submenus get one item per slot.
		int nMemoryViewpoints = UserControl.getInstance().getNumMemoryViewPoints();
		JMenuItem[] miMemoryViewpoints = new JMenuItem[nMemoryViewpoints];
		for (int i = 0; i < nMemoryViewpoints; ++i) {
			String tmpCommand = COMMAND_VIEW_VIEWPOINT_MEMORY + ".";
			// The item's command is the memorise key plus "." plus Common.getIDForDisplay(i), and
			// its label is the resource text for that dotted key followed by the same ID; these
			// items have no mnemonic.
			miMemoryViewpoints[i] = getMenuItemWithPrefixAndSuffix(tmpCommand, "", "" + Common.getIDForDisplay(i));
			menuViewpointMemory.add(miMemoryViewpoints[i]);
		}
		JMenu menuViewpointRecall = getMenu(COMMAND_VIEW_VIEWPOINT_RECALL, "R");
		JMenuItem[] miRecallViewpoints = new JMenuItem[nMemoryViewpoints];
		for (int i = 0; i < nMemoryViewpoints; ++i) {
			String tmpCommand = COMMAND_VIEW_VIEWPOINT_RECALL + ".";
			// Same scheme with the recall key, so item i here and item i in the memorise submenu
			// carry the same ID suffix.
			miRecallViewpoints[i] = getMenuItemWithPrefixAndSuffix(tmpCommand, "", "" + Common.getIDForDisplay(i));
			menuViewpointRecall.add(miRecallViewpoints[i]);
		}
		JMenuItem miViewpointFitting = getMenuItem(COMMAND_VIEW_VIEWPOINT_AUTO_FITTING, "F");
		JMenu menuViewpointReserved = getMenu(COMMAND_VIEW_VIEWPOINT_RESERVED, "P");
		JMenuItem miReservedViewpointXFore = getMenuItem(COMMAND_VIEW_VIEWPOINT_RESERVED_XFORE, "A");
		JMenuItem miReservedViewpointXBack = getMenuItem(COMMAND_VIEW_VIEWPOINT_RESERVED_XBACK, "B");
		JMenuItem miReservedViewpointYFore = getMenuItem(COMMAND_VIEW_VIEWPOINT_RESERVED_YFORE, "C");
		JMenuItem miReservedViewpointYBack = getMenuItem(COMMAND_VIEW_VIEWPOINT_RESERVED_YBACK, "D");
		JMenuItem miReservedViewpointZFore = getMenuItem(COMMAND_VIEW_VIEWPOINT_RESERVED_ZFORE, "E");
		JMenuItem miReservedViewpointZBack = getMenuItem(COMMAND_VIEW_VIEWPOINT_RESERVED_ZBACK, "F");

		JMenu menuViewpointRotate = getMenu(COMMAND_VIEW_VIEWPOINT_ROTATE, "C");
		JMenuItem miRotateXFore = getMenuItem(COMMAND_VIEW_VIEWPOINT_ROTATE_XFORE, "A");
		JMenuItem miRotateXBack = getMenuItem(COMMAND_VIEW_VIEWPOINT_ROTATE_XBACK, "B");
		JMenuItem miRotateYFore = getMenuItem(COMMAND_VIEW_VIEWPOINT_ROTATE_YFORE, "C");
		JMenuItem miRotateYBack = getMenuItem(COMMAND_VIEW_VIEWPOINT_ROTATE_YBACK, "D");
		JMenuItem miRotateZFore = getMenuItem(COMMAND_VIEW_VIEWPOINT_ROTATE_ZFORE, "E");
		JMenuItem miRotateZBack = getMenuItem(COMMAND_VIEW_VIEWPOINT_ROTATE_ZBACK, "F");

		JMenu menuParticleStyle  = getMenu(COMMAND_VIEW_PARTICLE_STYLE, "S");
		JMenuItem miParticleStyleRegular  = getMenuItem(COMMAND_VIEW_PARTICLE_REGULAR, "R");
		JMenuItem miParticleStyleSpecial  = getMenuItem(COMMAND_VIEW_PARTICLE_SPECIAL, "S");
		
		JMenuItem miResetCamera = getMenuItem(COMMAND_VIEW_RESET_CAMERA, "R");
		// Local only: setStateOfVisibleMenus does not touch this check box, so its state reaches
		// the listener only through the events it sends.
		JCheckBoxMenuItem mcbViewRenderingAcceleration = getCheckBoxMenuItem(COMMAND_VIEW_RENDERING_ACCELERATION, "A", false);
		
		//「設定」メニューの作成
		JMenu menuSettings  = getMenu(COMMAND_SETTINGS, "S");
		JMenuItem miSettingsPartialView = getMenuItem(COMMAND_SETTINGS_PARTIAL_VIEW, "S");
		JMenuItem miSettingsDistance = getMenuItem(COMMAND_SETTINGS_DISTANCE, "D");
		JMenuItem miSettingsVector = getMenuItem(COMMAND_SETTINGS_VECTOR, "V");
		JMenuItem miSettingsModulusForDisplacement = getMenuItem(COMMAND_SETTINGS_MODULUS_FOR_DISPLACEMENT, "M");
		JMenuItem miSettingsPickBufferSize = getMenuItem(COMMAND_SETTINGS_PICK_BUFFER_SIZE, "P");
		JMenu menuSettingsColor = getMenu(COMMAND_SETTINGS_COLOR, "E");
		JMenuItem miSettingsColorBackground = getMenuItem(COMMAND_SETTINGS_COLOR_BACKGROUND, "B");
		JMenuItem miSettingsColorParticle = getMenuItem(COMMAND_SETTINGS_COLOR_PARTICLE, "P");
		JMenuItem miSettingsColorNode = getMenuItem(COMMAND_SETTINGS_COLOR_NODE, "N");
		JMenuItem miSettingsColorEdge = getMenuItem(COMMAND_SETTINGS_COLOR_EDGE, "E");
		JMenuItem miSettingsColorFace = getMenuItem(COMMAND_SETTINGS_COLOR_FACE, "F");
		JMenuItem miSettingsColorLowerBound = getMenuItem(COMMAND_SETTINGS_COLOR_LOWER_BOUND, "L");
		JMenuItem miSettingsColorUpperBound = getMenuItem(COMMAND_SETTINGS_COLOR_UPPER_BOUND, "U");
		_menuColorMeanings = getMenu(COMMAND_SETTINGS_COLOR_MEANINGS, "C");
		JMenuItem miSettingsColorRange = getMenuItem(COMMAND_SETTINGS_COLOR_RANGE, "R");
		JMenu menuSettingsColorBar = getMenu(COMMAND_SETTINGS_COLORBAR, "B");
		JMenuItem miColorBarColorDistribution = getMenuItem(COMMAND_SETTINGS_COLORBAR_COLOR_DISTRIBUTION, "D");
		JMenuItem miColorBarPositionAndSize = getMenuItem(COMMAND_SETTINGS_COLORBAR_POSITION_AND_SIZE, "B");
		JMenuItem miSettingsChartHeight = getMenuItem(COMMAND_SETTINGS_CHART_HEIGHT, "H");
		JMenu menuSettingsFont = getMenu(COMMAND_SETTINGS_FONT, "F");
		JMenuItem miFontVariableName = getMenuItem(COMMAND_SETTINGS_FONT_VARIABLE_NAME, "V");
		JMenuItem miFontColorBar = getMenuItem(COMMAND_SETTINGS_FONT_COLORBAR, "C");
		JMenuItem miFontAxisLabel = getMenuItem(COMMAND_SETTINGS_FONT_AXIS_LABEL, "A");
		JMenuItem miSettingsWindowSize = getMenuItem(COMMAND_SETTINGS_WINDOW_SIZE, "W");
		JMenuItem miSettingsOption = getMenuItem(COMMAND_SETTINGS_OPTION, "O");
		
		//「ツール」メニューの作成
		JMenu menuTool  = getMenu(COMMAND_TOOL, "T");
		JMenuItem miToolRenderMovie     = getMenuItem(COMMAND_TOOL_RENDER_MOVIE, "M");
		JMenuItem miToolPaticleHistory  = getMenuItem(COMMAND_TOOL_PARTICLE_HISTORY, "H");
		JMenuItem miToolRenderMovieByConfFile  = getMenuItem(COMMAND_TOOL_RENDER_MOVIE_BY_CONF_FILE, "F");
		JMenuItem miToolSaveScreenImage = getMenuItem(COMMAND_TOOL_SAVE_SCREEN_IMAGE, "S");
		JMenuItem miToolExtractDataAlongLine = getMenuItem(COMMAND_TOOL_EXTRACT_DATA_ALONG_LINE, "E");
		
		// 「高機能」メニューの作成
		_menuAdvance = getMenu(COMMAND_ADVANCE, "A");
		_miConvertVtk = getMenuItem(COMMAND_ADVANCE_CONVERT_VTK, "C");
		_miSaveAsDat = getMenuItem(COMMAND_ADVANCE_SAVE_AS_DAT, "D");
		_miSaveParticleStatistic = getMenuItem(COMMAND_ADVANCE_SAVE_PARTICLE_STATISTIC, "S");
		_miValueCalculation = getMenuItem(COMMAND_ADVANCE_VALUE_CALCULATION, "V");

		// ヘルプメニューの作成
		JMenu     menuHelp  = getMenu(COMMAND_HELP, "H");
		JMenuItem miHelpAbout   = getMenuItem(COMMAND_HELP_ABOUT, "A");
		
		// 画面下部のステータスバーの作成
		_lbStatus = new JTextField[NUM_STATUS_LABEL];
		// Each field starts with a single space; setStatusText also writes a space for empty text,
		// so the fields never hold an empty string.
		for (int i = 0; i < NUM_STATUS_LABEL; ++i) {
			_lbStatus[i] = new JTextField(" ");
			_lbStatus[i].setEditable(false);
		}
		// The second status field is right-aligned; the first keeps the default alignment.
		_lbStatus[1].setHorizontalAlignment(JTextField.RIGHT);
		
		// 「ファイル」メニューの設定
		menubar.add(_menuFile);
		_menuFile.add(miFileOpen);
		_menuFile.add(miFileOpenMultipleFiles);
		_menuFile.add(miFileOpenDynamicAnalysis);
		_menuFile.addSeparator();
		_menuFile.add(menuExport);
		menuExport.add(miExportSTL);
		menuExport.add(miExportPCH);
		_menuFile.addSeparator();
		_menuFile.add(miFileProperty);
		_menuFile.addSeparator();
		_menuFile.add(miFileDeleteCache);
		_menuFile.addSeparator();
		_menuFile.add(_menuRecentFiles);
		_menuFile.addSeparator();
		_menuFile.add(miFileReboot);
		_menuFile.addSeparator();
		_menuFile.add(miFileExit);
		_menuFile.add(_miConvertVtk);
		_menuFile.add(_miValueCalculation);
		_menuFile.add(_miSaveAsDat);
		
		// 「ビュー」メニューの設定
		menubar.add(menuView);
		menuView.add(_mcbViewParticle);
		menuView.add(_mcbViewNode);
		menuView.add(_mcbViewEdge);
		menuView.add(_mcbViewMainEdge);
		menuView.add(_mcbViewBarEdge);
		menuView.add(_mcbViewFace);
		menuView.add(_mcbViewAxis);
		menuView.add(_mcbViewMinMax);
		menuView.add(_mcbViewColorBar);
		menuView.add(_mcbViewLight);
		menuView.add(_mcbViewReverse);
		menuView.add(_mcbViewBothSide);
		menuView.add(_mcbViewVectorArrow);
		menuView.add(_mcbPlaneOfPartialView);
		menuView.addSeparator();
		menuView.add(miRegenerateMesh);
		menuView.addSeparator();
		menuView.add(miPickByParticleID);
		menuView.add(miPickByNodeID);
		menuView.addSeparator();
		menuView.add(menuChangeProjection);
		menuChangeProjection.add(_mrbChangeProjectionPerspective);
		menuChangeProjection.add(_mrbChangeProjectionOrthographic);
		menuView.addSeparator();
		menuView.add(menuViewpoint);
		// The memorise and recall submenus were filled in the loops above, before being attached
		// here.
		menuViewpoint.add(menuViewpointMemory);
		menuViewpoint.add(menuViewpointRecall);
		menuViewpoint.add(miViewpointFitting);
		menuViewpoint.add(menuViewpointReserved);
		
		menuViewpointReserved.add(miReservedViewpointXFore);
		menuViewpointReserved.add(miReservedViewpointXBack);
		menuViewpointReserved.add(miReservedViewpointYFore);
		menuViewpointReserved.add(miReservedViewpointYBack);
		menuViewpointReserved.add(miReservedViewpointZFore);
		menuViewpointReserved.add(miReservedViewpointZBack);
		
		menuViewpoint.add(menuViewpointRotate);
		
		menuViewpointRotate.add(miRotateXFore);
		menuViewpointRotate.add(miRotateXBack);
		menuViewpointRotate.add(miRotateYFore);
		menuViewpointRotate.add(miRotateYBack);
		menuViewpointRotate.add(miRotateZFore);
		menuViewpointRotate.add(miRotateZBack);
		menuView.addSeparator();
		menuView.add(menuParticleStyle);
		menuParticleStyle.add(miParticleStyleRegular);
		menuParticleStyle.add(miParticleStyleSpecial);
		
		menuView.addSeparator();
		menuView.add(miResetCamera);
		menuView.addSeparator();
		menuView.add(mcbViewRenderingAcceleration);
		
		// 「設定」メニューの設定
		menubar.add(menuSettings);
		menuSettings.add(miSettingsPartialView);
		menuSettings.add(miSettingsDistance);
		menuSettings.add(miSettingsVector);
		menuSettings.add(miSettingsModulusForDisplacement);
		menuSettings.add(miSettingsPickBufferSize);
		menuSettings.add(menuSettingsColor);
		menuSettingsColor.add(miSettingsColorBackground);
		menuSettingsColor.add(miSettingsColorParticle);
		menuSettingsColor.add(miSettingsColorNode);
		menuSettingsColor.add(miSettingsColorEdge);
		menuSettingsColor.add(miSettingsColorFace);
		menuSettingsColor.add(miSettingsColorLowerBound);
		menuSettingsColor.add(miSettingsColorUpperBound);
		menuSettings.add(_menuColorMeanings);
		menuSettings.add(miSettingsColorRange);
		menuSettings.add(menuSettingsColorBar);
		menuSettingsColorBar.add(miColorBarColorDistribution);
		menuSettingsColorBar.add(miColorBarPositionAndSize);
		menuSettings.add(miSettingsChartHeight);
		menuSettings.add(menuSettingsFont);
		menuSettingsFont.add(miFontVariableName);
		menuSettingsFont.add(miFontColorBar);
		menuSettingsFont.add(miFontAxisLabel);
		menuSettings.add(miSettingsWindowSize);
		menuSettings.add(miSettingsOption);
		
		// 「ツール」メニューの設定
		menubar.add(menuTool);
		menuTool.add(miToolRenderMovie);
		menuTool.add(miToolPaticleHistory);
		menuTool.add(miToolRenderMovieByConfFile);
		menuTool.add(miToolSaveScreenImage);
		menuTool.add(miToolExtractDataAlongLine);
		
		// 「高機能」メニューの設定
		menubar.add(_menuAdvance);
		_menuAdvance.add(_miConvertVtk);
		_menuAdvance.add(_miSaveAsDat);
		_menuAdvance.add(_miSaveParticleStatistic);
		_menuAdvance.add(_miValueCalculation);
		
		// 「ヘルプ」メニューの設定
		menubar.add(menuHelp);
		menuHelp.add(miHelpAbout);
		
		// The ButtonGroup makes the projection items exclusive. Calling setSelected fires no
		// action event, so the listener is not told about this initial perspective choice.
		ButtonGroup bgChangeProjection = new ButtonGroup();
		bgChangeProjection.add(_mrbChangeProjectionPerspective);
		bgChangeProjection.add(_mrbChangeProjectionOrthographic);
		_mrbChangeProjectionPerspective.setSelected(true);
		
		// One EtchedBorder instance is shared by all toolbar buttons.
		Border commonBorder = new EtchedBorder();
		
		_contextEditCoordinates = new JPopupMenu();
		// The popup's only item sends the edit-coordinates command as a plain command.
		JMenuItem miContextEditCoordinates = getMenuItem(COMMAND_CONTEXT_EDIT_COORDINATES, "E");
		_contextEditCoordinates.add(miContextEditCoordinates);
		
		// The order of names fixes each image's index in the loader, and the calls below take
		// indices 0 to 5 in the same order, so each reserved-view button gets the icon at its
		// position in this list.
		String[] imgNamesForTbbReserved = {
			"iconReservedXFore.png",
			"iconReservedXBack.png",
			"iconReservedYFore.png",
			"iconReservedYBack.png",
			"iconReservedZFore.png",
			"iconReservedZBack.png",
		};
		imageLoader = new ImageLoader(imgNamesForTbbReserved);
		// Each toolbar button reuses the matching menu item's command, so the listener receives
		// the same command from toolbar and menu.
		JButton btReservedViewpointXFore = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_RESERVED_XFORE, commonBorder, new ImageIcon(imageLoader.getImage(0)));
		JButton btReservedViewpointXBack = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_RESERVED_XBACK, commonBorder, new ImageIcon(imageLoader.getImage(1)));
		JButton btReservedViewpointYFore = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_RESERVED_YFORE, commonBorder, new ImageIcon(imageLoader.getImage(2)));
		JButton btReservedViewpointYBack = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_RESERVED_YBACK, commonBorder, new ImageIcon(imageLoader.getImage(3)));
		JButton btReservedViewpointZFore = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_RESERVED_ZFORE, commonBorder, new ImageIcon(imageLoader.getImage(4)));
		JButton btReservedViewpointZBack = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_RESERVED_ZBACK, commonBorder, new ImageIcon(imageLoader.getImage(5)));
		
		String[] imgNamesForTbbRotate = {
			"iconRotateXFore.png",
			"iconRotateXBack.png",
			"iconRotateYFore.png",
			"iconRotateYBack.png",
			"iconRotateZFore.png",
			"iconRotateZBack.png",
		};
		imageLoader = new ImageLoader(imgNamesForTbbRotate);
		JButton btRotateXFore = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_ROTATE_XFORE, commonBorder, new ImageIcon(imageLoader.getImage(0)));
		JButton btRotateXBack = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_ROTATE_XBACK, commonBorder, new ImageIcon(imageLoader.getImage(1)));
		JButton btRotateYFore = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_ROTATE_YFORE, commonBorder, new ImageIcon(imageLoader.getImage(2)));
		JButton btRotateYBack = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_ROTATE_YBACK, commonBorder, new ImageIcon(imageLoader.getImage(3)));
		JButton btRotateZFore = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_ROTATE_ZFORE, commonBorder, new ImageIcon(imageLoader.getImage(4)));
		JButton btRotateZBack = getButtonWithImageIcon(COMMAND_VIEW_VIEWPOINT_ROTATE_ZBACK, commonBorder, new ImageIcon(imageLoader.getImage(5)));
		
		// Shows the resource text for its command instead of an icon.
		JButton btViewpointFitting = getButton(COMMAND_VIEW_VIEWPOINT_AUTO_FITTING, commonBorder);
		
		// Combo entries show the recall resource text plus the slot ID and carry the same commands
		// as the recall menu items.
		String[] tmpLabels = new String[nMemoryViewpoints];
		String[] tmpCommands = new String[nMemoryViewpoints];
		for (int i = 0; i < nMemoryViewpoints; ++i) {
			String tmpCommand = COMMAND_VIEW_VIEWPOINT_RECALL + ".";
			tmpLabels[i] = _rm.getString(tmpCommand) + Common.getIDForDisplay(i);
			tmpCommands[i] = tmpCommand + Common.getIDForDisplay(i);
		}
		// ComboBoxWithCommand receives the listener directly, so its commands do not pass through
		// actionPerformed or the two command sets.
		ComboBoxWithCommand comboboxViewpointRecall = new ComboBoxWithCommand(tmpCommands, tmpLabels, _eventListener);
		// Starts with no entries; makeColorMeaningMenus fills it through init once variable names
		// are known.
		_comboboxColorMeanings = new ComboBoxWithCommand(null, null, _eventListener);
		
		JToolBar toolBar = new JToolBar(SwingConstants.HORIZONTAL);
		// A left-aligned FlowLayout with zero gaps replaces the toolbar's default layout, packing
		// buttons and combo boxes tightly from the left.
		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
		toolBar.setLayout(flowLayout);
		toolBar.add(btReservedViewpointXFore);
		toolBar.add(btReservedViewpointXBack);
		toolBar.add(btReservedViewpointYFore);
		toolBar.add(btReservedViewpointYBack);
		toolBar.add(btReservedViewpointZFore);
		toolBar.add(btReservedViewpointZBack);
		toolBar.add(btRotateXFore);
		toolBar.add(btRotateXBack);
		toolBar.add(btRotateYFore);
		toolBar.add(btRotateYBack);
		toolBar.add(btRotateZFore);
		toolBar.add(btRotateZBack);
		toolBar.add(btViewpointFitting);
		toolBar.add(comboboxViewpointRecall);
		toolBar.add(_comboboxColorMeanings);
		
		JPanel plStatus = new JPanel();
		// One row of two equal columns, one column per status field.
		plStatus.setLayout(new GridLayout(1, 2));
		for (int i = 0; i < NUM_STATUS_LABEL; ++i) {
			plStatus.add(_lbStatus[i]);
		}
		
		// メインパネルの作成
		Container cp = getContentPane();
		// The caller's component fills the centre and takes whatever space the toolbar in the
		// north and the status bar in the south leave.
		cp.setLayout(new BorderLayout());
		cp.add(_mainComponent, BorderLayout.CENTER);
		cp.add(plStatus, BorderLayout.SOUTH);
		cp.add(toolBar, BorderLayout.NORTH);
	}
	
	/**
	 * Creates a labelled menu with a mnemonic; menus register no action listener, because only
	 * their items send commands.
	 */
	private JMenu getMenu(String command, String mnemonic) {
		JMenu tmpMenu = new JMenu();
		setMnemonic(tmpMenu, _rm.getString(command), mnemonic);
		return tmpMenu;
	}
	
	/**
	 * Label comes from the resource entry for the command; the item is registered as a plain
	 * button.
	 */
	private JMenuItem getMenuItem(String command, String mnemonic) {
		JMenuItem tmpMenuItem = new JMenuItem();
		setMnemonic(tmpMenuItem, _rm.getString(command), mnemonic);
		addActionListenerForButton(tmpMenuItem, command);
		return tmpMenuItem;
	}
	
	/**
	 * Variant with an explicit label, used for recent-file entries whose text is the file path
	 * rather than a resource entry; a null mnemonic leaves the label unchanged.
	 */
	private JMenuItem getMenuItem(String command, String label, String mnemonic) {
		JMenuItem tmpMenuItem = new JMenuItem();
		setMnemonic(tmpMenuItem, label, mnemonic);
		addActionListenerForButton(tmpMenuItem, command);
		return tmpMenuItem;
	}
	
	/**
	 * The resource key is the bare command while the action command is prefix + command + suffix:
	 * for prefix "", command "K." and suffix "2" the item sends "K.2" and shows the text for "K."
	 * followed by "2". No mnemonic is set.
	 */
	private JMenuItem getMenuItemWithPrefixAndSuffix(String command, String prefix, String suffix) {
		String realCommand = prefix + command + suffix;
		JMenuItem tmpMenuItem = new JMenuItem(prefix + _rm.getString(command) + suffix);
		addActionListenerForButton(tmpMenuItem, realCommand);
		return tmpMenuItem;
	}
	
	/**
	 * The label comes from getLabelForDisplayFromCommand, so color-meaning items still show a
	 * readable name for variables without a resource entry.
	 */
	private JRadioButtonMenuItem getRadioButtonMenuItem(String command, String mnemonic) {
		JRadioButtonMenuItem tmpRadioButtonMenuItem = new JRadioButtonMenuItem();
		String tmpLabel = getLabelForDisplayFromCommand(command);
		setMnemonic(tmpRadioButtonMenuItem, tmpLabel, mnemonic);
		addActionListenerForButton(tmpRadioButtonMenuItem, command);
		return tmpRadioButtonMenuItem;
	}
	
	/**
	 * A result that is null or equal to the command itself is treated as having no resource entry;
	 * only for commands starting with "variable." is the prefix removed, so "variable.pressure"
	 * shows as "pressure". Any other command keeps whatever getString returned.
	 */
	private String getLabelForDisplayFromCommand(String command) {
		String tmpLabel = _rm.getString(command);
		if ((tmpLabel == null || tmpLabel.equals(command)) && command != null && command.startsWith(COMMAND_SETTINGS_COLOR_MEANINGS_PRESET)) {
			tmpLabel = command.substring(COMMAND_SETTINGS_COLOR_MEANINGS_PRESET.length());
		}
		return tmpLabel;
	}
	
	/**
	 * Registered as a selectable button so actionPerformed forwards the check state; setSelected
	 * here fires no action event, so the listener is not told the initial state.
	 */
	private JCheckBoxMenuItem getCheckBoxMenuItem(String command, String mnemonic, boolean state) {
		JCheckBoxMenuItem tmpCheckBoxMenuItem = new JCheckBoxMenuItem();
		setMnemonic(tmpCheckBoxMenuItem, _rm.getString(command), mnemonic);
		tmpCheckBoxMenuItem.setSelected(state);
		addActionListenerForSelectableButton(tmpCheckBoxMenuItem, command);
		return tmpCheckBoxMenuItem;
	}
	
	/**
	 * Text button whose label is the resource entry for the command; the border instance is
	 * supplied by the caller and may be shared.
	 */
	private JButton getButton(String command, Border border) {
		JButton tmpButton = new JButton(_rm.getString(command));
		tmpButton.setBorder(border);
		addActionListenerForButton(tmpButton, command);
		return tmpButton;
	}
	
	/**
	 * Icon-only button; the resource text for the command becomes its tooltip instead of a label.
	 */
	private JButton getButtonWithImageIcon(String command, Border border, ImageIcon icon) {
		JButton tmpButton = new JButton();
		tmpButton.setBorder(border);
		tmpButton.setIcon(icon);
		addActionListenerForButton(tmpButton, command);
		tmpButton.setToolTipText(_rm.getString(command));
		return tmpButton;
	}
	
	
	/**
	 * ダイアログを閉じる
	 * */
	static private void hideDialg(JDialog dialog) {
		// The null check lets dialogs that were never created be passed without failing.
		if (dialog != null) dialog.setVisible(false);
	}
	
	public void hideAllDialogs() {
		// Only dialogs in _setDialogs are affected; they are hidden, not disposed, so the same
		// instances can be shown again.
		for (JDialog dialog : _setDialogs) {
			hideDialg(dialog);
		}
	}
	
	/**
	 * ダイアログ用ファイルチューザーの取得
	 * */
	private JFileChooser getFileChooser() {
		// The chooser is built on the first request and the same instance is returned afterwards.
		if (_fileChooser == null) {
			_fileChooser = new JFileChooser();
		}
		return _fileChooser;
	}
	
	/**
	 * ボタンの登録
	 * @param	button		ActionListenerを付与するボタン
	 * @param	actionCommand	actionPerformedに渡すコマンド
	 * */
	private void addActionListenerForButton(AbstractButton button, String actionCommand) {
		// Each registration adds the frame as listener and records the command, which is what lets
		// actionPerformed recognise it later.
		button.addActionListener(this);
		button.setActionCommand(actionCommand);
		_setCommandsOfButton.add(actionCommand);
	}
	
	/**
	 * 選択式ボタンの登録
	 * @param	button		ActionListenerを付与するボタン
	 * @param	actionCommand	actionPerformedに渡すコマンド
	 * */
	private void addActionListenerForSelectableButton(AbstractButton button, String actionCommand) {
		button.addActionListener(this);
		button.setActionCommand(actionCommand);
		_setCommandsOfSelectableButton.add(actionCommand);
	}
	
	/**
	 * ボタンのlabelにnmemonicを設定
	 * @param	button	AbstractButtonのインスタンス
	 * */
	private void setMnemonic(AbstractButton button, String label, String mnemonic) {
		// Matches the letter case-insensitively against A to Z; a null, multi-character or
		// non-letter mnemonic matches nothing. For label "Open" and mnemonic "o" the text becomes
		// "Open(O)" with key VK_O; with no match the text is the label alone and no mnemonic key
		// is set.
		String labelMnemonic = null;
		int keyMnemonic = -1;
		if (mnemonic != null) {
			// The loop has no break, but the 26 letters are distinct, so at most one entry
			// matches.
			for (int i = 0; i < LIST_ALPHABETS.length; ++i) {
				if (mnemonic.equalsIgnoreCase(LIST_ALPHABETS[i])) {
					labelMnemonic = LIST_ALPHABETS[i];
					keyMnemonic = LIST_KEY_CODES[i];
				}
			}
		}
		if (labelMnemonic == null) {
			labelMnemonic = "";
		} else {
			labelMnemonic = "(" + labelMnemonic + ")";
			button.setMnemonic(keyMnemonic);
		}
		button.setText(label + labelMnemonic);
	}
	
	//----------------------------------------機能----------------------------------------
	/**
	 * アクションイベントリスナー
	 * @param	e		ActionEventオブジェクト
	 * */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Every source registered through the helpers is an AbstractButton, so the cast holds for
		// those events.
		AbstractButton source = (AbstractButton)e.getSource();
		String command = e.getActionCommand();
		
		// A command found in neither set is ignored.
		if (_setCommandsOfButton.contains(command)) {
			_eventListener.action(command);
		} else if (_setCommandsOfSelectableButton.contains(command)) {
			// Swing has already toggled the item when the event arrives, so this is the state the
			// user just chose.
			boolean state = source.isSelected();
			_eventListener.action(command, state);
		}
		
	}
	
	//----------------------------------------イベント----------------------------------------
	@Override
	public void windowActivated(WindowEvent e) {
	}
	@Override
	public void windowClosed(WindowEvent e) {
	}
	@Override
	public void windowClosing(WindowEvent e) {
		// The close button is treated like File > Exit; the listener receives the same command.
		_eventListener.action(COMMAND_FILE_EXIT);
	}
	@Override
	public void windowDeactivated(WindowEvent e) {
	}
	@Override
	public void windowDeiconified(WindowEvent e) {
	}
	@Override
	public void windowIconified(WindowEvent e) {
	}
	@Override
	public void windowOpened(WindowEvent e) {
	}
	
	/**
	 * Stores the current outer size and screen position in UserControl under the same four values
	 * the constructor reads back; keeping them beyond this call is up to UserControl.
	 */
	public void saveWindowPosition() {
		UserControl userControl = UserControl.getInstance();
		userControl.setOnExitWindowWidth(this.getWidth());
		userControl.setOnExitWindowHeight(this.getHeight());
		userControl.setOnExitWindowPositionX(this.getX());
		userControl.setOnExitWindowPositionY(this.getY());
		
	}
	
	/**
	 * イネーブルの設定
	 * @param	isEnabled	trueならEnable,falseならDisable
	 * */
	@Override
	public void setEnabled(boolean isEnabled) {
		// The frame is enabled through super first; the static helper then walks the component
		// tree below it.
		super.setEnabled(isEnabled);
		setEnabled(this, isEnabled);
	}
	 
	/**
	 * コンポーネントのイネーブルの設定
	 * @param	component	設定するコンポーネント
	 * @param	isEnabled	trueならEnable,falseならDisable
	 * */
	static private void setEnabled(Component component, boolean isEnabled) {
		// The instanceof View2D test keeps the walk from calling the overridden setEnabled on this
		// frame again, which would recurse without end; children of each container are then
		// visited depth-first.
		if (!(component instanceof View2D)) component.setEnabled(isEnabled);
		if (component instanceof Container) {
			Component[] subComponents = ((Container)component).getComponents();
			for (int i=0;i< subComponents.length;i++) {
				setEnabled(subComponents[i], isEnabled);
			}
		}
	}
	
	/**
	 * ファイルメニューの設定
	 * @param	isEnabled		trueならEnable,falseならDisable
	 * */
	public void setFileMenuEnabled(boolean isEnabled) {
		_menuFile.setEnabled(isEnabled);
		getJMenuBar().remove(_menuFile);
		
		if (!isEnabled) {
			// Disabling also clears the main component's transfer handler, so it stops accepting
			// data transfers such as drops.
			_mainComponent.setTransferHandler(null);
		}
	}
	/**
	 * 表示状態をチェックボックスに設定
	 * @param	viewConfiguration	可視状態の設定値
	 * */
	public void setStateOfVisibleMenus(ViewConfiguration viewConfiguration) {
		// A null configuration leaves every check box as it is. Each check box reads one isVisible
		// key, and setSelected fires no action event, so syncing does not echo commands back to
		// the listener.
		if (viewConfiguration != null) {
			boolean isParticleVisible = viewConfiguration.isVisible(1);
			boolean isNodeVisible = viewConfiguration.isVisible(5);
			boolean isEdgeVisible = viewConfiguration.isVisible(2);
			boolean isFaceVisible = viewConfiguration.isVisible(3);
			boolean isMainEdgeVisible = viewConfiguration.isVisible(4);
			boolean isBarEdgeVisible = viewConfiguration.isVisible(6);
			boolean isAxisVisible = viewConfiguration.isVisible(10);
			boolean isMinMaxVisible = viewConfiguration.isVisible(200);
			boolean isColorbarVisible = viewConfiguration.isVisible(100);
			boolean isLightEnabled = viewConfiguration.isVisible(300);
			boolean isReverseVisible = viewConfiguration.isVisible(400);
			boolean isBothSideVisible = viewConfiguration.isVisible(500);
			boolean isVectorArrowVisible = viewConfiguration.isVisible(1000);
			boolean isPlaneOfPartialViewVisible = viewConfiguration.isVisible(10000);
			
			_mcbViewParticle.setSelected(isParticleVisible);
			_mcbViewNode.setSelected(isNodeVisible);
			_mcbViewEdge.setSelected(isEdgeVisible);
			_mcbViewMainEdge.setSelected(isMainEdgeVisible);
			_mcbViewBarEdge.setSelected(isBarEdgeVisible);
			_mcbViewFace.setSelected(isFaceVisible);
			_mcbViewAxis.setSelected(isAxisVisible);
			_mcbViewMinMax.setSelected(isMinMaxVisible);
			_mcbViewColorBar.setSelected(isColorbarVisible);
			_mcbViewLight.setSelected(isLightEnabled);
			_mcbViewReverse.setSelected(isReverseVisible);
			_mcbViewBothSide.setSelected(isBothSideVisible);
			_mcbViewVectorArrow.setSelected(isVectorArrowVisible);
			_mcbPlaneOfPartialView.setSelected(isPlaneOfPartialViewVisible);
		}
	}
	
	
	public void setEnabledAdvanceFunctionMenuItems() {
		// The static MainControl flag decides the Advance menu and all four of its items at once.
		boolean isEnabled = MainControl.getEnabledAdvanceFunctions();
		
		_menuAdvance.setEnabled(isEnabled);
		_miConvertVtk.setEnabled(isEnabled);
		_miSaveAsDat.setEnabled(isEnabled);
		_miSaveParticleStatistic.setEnabled(isEnabled);
		_miValueCalculation.setEnabled(isEnabled);
		
	}
	
	/**
	 * ウィンドウタイトルの変更
	 * @param	title	アプリケーション名の後に付加する文字列
	 * */
	@Override
	public void setTitle(String title) {
		// Every later title reads as the product name and version, then " - ", then the given
		// text, for example the product string followed by " - sample.dat".
		super.setTitle(_productName + " - " + title);
	}
	
	//----------------------------------------サイズ設定----------------------------------------
	public void setWindowSize(int width, int height) {
		// Sets the outer frame size, including decorations and the menu bar, unlike
		// setMainComponentSize.
		super.setSize(width, height);
	}
	
	private void setMainComponentSize(int width, int height) {
		// The frame is packed around the component's new preferred size, so the requested
		// dimensions apply to the drawing area, subject to the layout, rather than the window.
		_mainComponent.setPreferredSize(new Dimension(width, height));
		this.pack();
	}
	
	/**
	 * Paints the component into an RGB image of its current size and writes it with ImageIO in the
	 * given format name, such as "png". Returns false when the path or component is null or when
	 * writing throws IOException.
	 */
	public static boolean saveComponentToImageFile(String filePath, Component component, String imageType) {
		
		boolean isSuccess = false;
		if (filePath != null && component != null) {
			File outputFile = new File(filePath);
			BufferedImage bufferedImage = null;
			
			bufferedImage = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
			component.paintAll(bufferedImage.getGraphics());
			try {
				ImageIO.write(bufferedImage, imageType, outputFile);
				isSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	/**
	 * Expands a value range to tick-aligned bounds and writes min, max and the tick step into
	 * buffer[0], buffer[1] and buffer[2], so buffer needs at least three elements. For min 0.3 and
	 * max 7.2 without refining: level is 7.2, the step is refineValue(6.9 / 10) = 1.0, max rises
	 * to 8 and min drops to 0, giving {0, 8, 1}.
	 */
	public static void computeRefinedMinMax(
			double minIn, double maxIn,
			boolean toRefineMinMax,
			double[] buffer) {
		//最大と最小を設定
		double min = minIn;
		double max = maxIn;
		
		//絶対値のうち大きな値を取得
		double level = Math.max(Math.abs(max), Math.abs(min));
		
		//最大と最小の差が比べるべき値と比して小さい場合には値を調整
		if (Math.abs(max - min) <= level * 1.0e-6) {
			
			// A range no wider than a millionth of the larger magnitude counts as flat. Near zero
			// (level below 1e-6) the range becomes -1 to 1; otherwise it widens by a tenth of the
			// level each way, so min = max = 5 becomes 4.5 to 5.5.
			final double MIN_LEVEL = 1.0e-6;
			
			if (level < MIN_LEVEL) {
				max = 1.0;
				min = -1.0;
				
			} else {
				
				double tmp = level * 0.1;
				max += tmp;
				min -= tmp;
			}
			
		} else if (toRefineMinMax) {
			//最大と最小を対称化
			max = refineValue(level);
			// With refining, the range becomes symmetric about zero at the refined larger
			// magnitude: min -3 and max 7 give level 7, max 10 and min -10, then a step of
			// refineValue(20 / 10) = 2 and output {-10, 10, 2}. Flat ranges never reach this
			// branch, because it is the else of the flat test.
			min = -max;
		}
		
		//目盛りを取得
		double size = Math.abs(max - min) / CHART_NUM_PARTITION;
		// The raw step is a tenth of the span, rounded up by refineValue to 1, 2 or 4 times a
		// power of ten, or to the next power of ten.
		size = refineValue(size);
		
		//最大値と最小値に調整
		if (max - Math.floor(max / size) * size > size * 1.0e-6) {
			// max rises to the next multiple of the step unless it already lies within a millionth
			// of a step above one, and min falls the same way; the tolerance keeps floating-point
			// noise, such as 1.0000000001 with step 0.2, from adding a whole extra step.
			max = (Math.floor(max / size) + 1) * size;
		}
		if (Math.ceil(min / size) * size - min > size * 1.0e-6) {
			min = (Math.ceil(min / size) - 1) * size;
		}
		buffer[0] = min;
		buffer[1] = max;
		buffer[2] = size;
	}
	
	/**
	 * グラフ画像の作成
	 * @param	labelX	横軸
	 * @param	labelY	縦軸
	 * @param	minIn		縦軸の値域の最小値
	 * @param	maxIn		縦軸の値域の最大値
	 * @param	toRefineMinMax trueの場合には最大最小の値を調整
	 * @param	image	画像
	 * */
	public static BufferedImage createChartImage(
			int width, int height,
			String elementSet, int nEvalPoints,
			float[][] data,
			int labelX, int labelY,
			float minIn, float maxIn,
			boolean toRefineMinMax,
			BufferedImage image
			) {
		
		//最大と最小を設定
		double[] buffer = new double[3];
		// Draws one line chart of width by height pixels, reusing the given image only when its
		// size matches and otherwise returning a new ARGB image, so callers must keep the returned
		// reference. The y range and tick step come from computeRefinedMinMax on the float bounds.
		computeRefinedMinMax(minIn, maxIn, toRefineMinMax, buffer);
		double min = buffer[0];
		double max = buffer[1];
		double size = buffer[2];
		
		// 画像の生成
		if (image == null || width != image.getWidth() || height != image.getHeight())
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		// グラフの生成
		XYSeries dataSeries = new XYSeries("");
		// Each of the first nEvalPoints rows of data contributes one point, x from column labelX
		// and y from column labelY, so data must have at least that many rows holding both
		// columns.
		XYSeriesCollection dataCollection = new XYSeriesCollection();
		
		for (int iEvalPoint = 0; iEvalPoint < nEvalPoints; ++iEvalPoint) {
			dataSeries.add(new Double(data[iEvalPoint][labelX]), new Double(data[iEvalPoint][labelY]));
		}
		dataCollection.addSeries(dataSeries);
		
		// setChartTheme changes the static theme ChartFactory uses for all later charts in the
		// process, not only this one.
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart("", "", "", dataCollection, PlotOrientation.VERTICAL, false, false, false);
		XYPlot plot = (XYPlot)chart.getXYPlot();
		XYItemRenderer renderer = plot.getRenderer();
		ValueAxis xAxis = plot.getDomainAxis();
		ValueAxis yAxis = plot.getRangeAxis();
		
		//軸の表示
		plot.setOutlineStroke(new BasicStroke(CHART_OUTLINE_STROKE_WIDTH));
		plot.setOutlineVisible(true);
		
		//グリッド線の表示
		Color lineColor = new Color(128, 128, 128, 128);
		// Only horizontal grid lines at the y ticks and a zero baseline are drawn, both in gray
		// with alpha 128.
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlineStroke(new BasicStroke(CHART_GRIDLINE_STROKE_WIDTH));
		plot.setRangeGridlinePaint(lineColor);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeZeroBaselineStroke(new BasicStroke(CHART_BASELINE_STROKE_WIDTH));
		plot.setRangeZeroBaselinePaint(lineColor);
		plot.setRangeZeroBaselineVisible(true);
		
		//線の設定
		for (int i = 0; i < dataSeries.getItemCount(); ++i) {
			renderer.setSeriesStroke(i, new BasicStroke(CHART_SERIES_STROKE_WIDTH));
		}
		
		//x軸の設定
		xAxis.setLowerMargin(0.0);
		// Zero margins make the line start and end at the plot edges; x tick labels and marks are
		// hidden, so only the y axis carries numbers.
		xAxis.setUpperMargin(0.0);
		xAxis.setTickLabelsVisible(false);
		xAxis.setTickMarksVisible(false);
		
		//y軸の設定
		Font font = new Font("Monospaced", Font.PLAIN, CHART_FONT_SIZE);
		// Tick labels use scientific notation with three decimals, so 2.0 shows as "2.000E0" and
		// 0.25 as "2.500E-1"; the only tick unit offered is the computed step, so ticks fall on
		// multiples of it.
		DecimalFormat formatter = new DecimalFormat("0.000E0");
		TickUnits tickUnits = new TickUnits();
		TickUnit unit = new NumberTickUnit(size, formatter);
		tickUnits.add(unit);
		// The axis extends half a step past min and max, so for {0, 8, 1} it spans -0.5 to 8.5 and
		// the end ticks stay off the plot border.
		yAxis.setUpperBound(max + size / 2);
		yAxis.setLowerBound(min - size / 2);
		yAxis.setStandardTickUnits(tickUnits);
		yAxis.setTickLabelFont(font);
		yAxis.setTickLabelsVisible(true);
		
		//y軸ラベルの幅の取得
		Graphics2D g2 = (Graphics2D)image.getGraphics();
		// The image's own graphics both measure the labels and later draw the plot, so measured
		// widths match the font as drawn.
		FontMetrics fm = g2.getFontMetrics(font);
		int maxLabelWidth = 0;
		// Labels are measured at min, min + step and onward, stopping before max; for {0, 8, 1}
		// that is 0 through 7.
		for (double value = min; value < max; value += size) {
			String label = formatter.format(value);
			maxLabelWidth = Math.max(maxLabelWidth, fm.stringWidth(label));
		}
		// The negative left inset pulls the range axis inward by the widest label plus 14 pixels,
		// so the labels sit inside the image over the plot rather than in a margin; the axis line
		// and tick marks are hidden.
		plot.setAxisOffset(new RectangleInsets(0, -(maxLabelWidth + CHART_AXIS_LINE_WIDTH), 0, 0));
		yAxis.setAxisLineVisible(false);
		yAxis.setTickMarksVisible(false);
		
		//グラフの描画
		//プロットの範囲
		int tmpWidth = 6;
		// The drawing rectangle is 6 pixels wider than the image, so its right edge extends past
		// the image. Only the plot is drawn, not the surrounding JFreeChart, and no rendering info
		// is collected.
		Rectangle2D area = new Rectangle(width + tmpWidth, height);
		Point2D anchor = new Point(0, 0);
		plot.draw(g2, area, anchor, null, null);
		
		return image;
	}
	
	
	/**
	 * Rounds a value away from zero to 1, 2 or 4 times its power of ten, or to the next power of
	 * ten, keeping the sign: 0.69 becomes 1.0, 3 becomes 4, 250 becomes 400, 7 becomes 10 and -3
	 * becomes -4. Zero returns 0.0 at once because log10 of zero has no finite exponent.
	 */
	private static double refineValue(double x) {
		if (x == 0) {
			return 0.0;
		}
		int sig = (int)Math.signum(x);
		double xAbs = Math.abs(x);
		int exponent = (int)Math.floor(Math.log10(xAbs));
		double mantissa = xAbs / Math.pow(10, exponent);
		// The slack of 1e-6 in each comparison absorbs rounding in log10 and pow, so a mantissa of
		// 2.0000000001 stays 2 rather than jumping to 4.
		if (mantissa <= 1.000001) {
			mantissa = 1.0;
		} else if (mantissa <= 2.000001) {
			mantissa = 2.0;
		} else if (mantissa <= 4.000001) {
			mantissa = 4.0;
		} else {
			mantissa = 10.0;
		}
		return sig * mantissa * Math.pow(10, exponent);
	}
	
	
	public void makeColorMeaningMenus(String[] variableNames) {
		// Everything from the previous variable list is removed first, so a null or empty array
		// leaves an empty submenu, an empty combo box and _rbColorMeaningsItems null.
		_menuColorMeanings.removeAll();
		_comboboxColorMeanings.clear();
		_rbColorMeaningsItems = null;
		if (variableNames != null && 0 < variableNames.length) {
			// A new ButtonGroup per call makes only the freshly built items exclusive of one
			// another.
			ButtonGroup buttonGroup = new ButtonGroup();
			_rbColorMeaningsItems = new JRadioButtonMenuItem[variableNames.length];
			String[] commands = new String[variableNames.length];
			String[] labels = new String[variableNames.length];
			for (int i = 0; i < variableNames.length; ++i) {
				// Each variable gets the command "variable." + name for both its radio item and
				// its combo entry; radio items are registered as plain buttons, so a choice sends
				// action(command) without a state.
				String command = COMMAND_SETTINGS_COLOR_MEANINGS_PRESET + variableNames[i];
				
				JRadioButtonMenuItem tmpMenuItem = getRadioButtonMenuItem(command, null);
				buttonGroup.add(tmpMenuItem);
				_rbColorMeaningsItems[i] = tmpMenuItem;
				_menuColorMeanings.add(tmpMenuItem);
				commands[i] = command;
				labels[i] = getLabelForDisplayFromCommand(command);
			}
			_comboboxColorMeanings.init(commands, labels);
		}
	}
	
	public void setColorMeaningMenu(String variableName) {
		//選択されている色分け項目をラジオボタンに反映させる
		if (variableName == null || _rbColorMeaningsItems == null) return;
		// Radio items are matched case-insensitively and only the first match is selected, while
		// the combo box receives the command exactly as built here; an unknown name selects no
		// radio item.
		String command = COMMAND_SETTINGS_COLOR_MEANINGS_PRESET + variableName;
		for (int i = 0; i < _rbColorMeaningsItems.length; ++i) {
			if (command.equalsIgnoreCase(_rbColorMeaningsItems[i].getActionCommand())) {
				_rbColorMeaningsItems[i].setSelected(true);
				break;
			}
		}
		_comboboxColorMeanings.select(command);
	}
	
	public void clearRecentFileList() {
		// Empties the submenu and clears the paths held by UserControl, without adding the Clear
		// item back.
		_menuRecentFiles.removeAll();
		
		UserControl userControl = UserControl.getInstance();
		userControl.clearRecentFilePaths();
	}
	
	public void updateRecentFileList(ArrayList<String> list) {
		// A null list leaves the submenu empty, without even the Clear item; otherwise the Clear
		// item and a separator come first, then one entry per non-null path, labelled with the
		// path and sending "RecentFiles:" plus that path.
		_menuRecentFiles.removeAll();
		
		if (list != null) {
			_menuRecentFiles.add(getMenuItem(COMMAND_FILE_RECENT_FILES_CLEAR, null));
			_menuRecentFiles.addSeparator();
			
			for (int i = 0; i < list.size(); ++i) {
				String filePath = list.get(i);
				if (filePath != null) {
					String command = COMMAND_FILE_RECENT_FILES_PRESET + filePath;
					_menuRecentFiles.add(getMenuItem(command, filePath, null));
				}
			}
		}
	}
	
	/**
	 * ステータスバーにテキストを表示
	 * @param	index	表示するラベルのインデックス
	 * @param	str	表示テキスト
	 * */
	public void setStatusText(int index, String str) {
		// Indices outside 0 to 1 are ignored, and null or empty text becomes a single space.
		if (0 <= index && index < NUM_STATUS_LABEL) {
			if (str == null || str.length() == 0) {
				_lbStatus[index].setText(" ");
			} else {
				_lbStatus[index].setText(str);
			}
		}
	}
	
	public void clearDialogs() {
	}
	
	
	public void showContextMenu(int x, int y, int mode) {
		// Only mode 10 opens the coordinate-editing popup, at x and y in the main component's
		// coordinates; other modes do nothing.
		if (mode == 10) {
			_contextEditCoordinates.show(_mainComponent, x, y);
		}
	}
	
	public void showAboutDialog() {
		// A new About dialog is built on each call and centred on the frame.
		AboutDialog dialogAbout = new AboutDialog(this);
		dialogAbout.setLocationRelativeTo(this);
		dialogAbout.setVisible(true);
	}
	
	public void showErrorMessageDialog(String message, String title) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}
	
	public void showColorChooserDialog(String target, Color colorCurrent, Color colorDefault) {
		// The color dialog is created once, registered in _setDialogs, and re-initialised with the
		// target and both colors on every call.
		if (_dialogChooseColor == null) {
			_dialogChooseColor = new ChooseColorDialog(this, _eventListener);
			_setDialogs.add(_dialogChooseColor);
		}
		
		_dialogChooseColor.init(target, colorCurrent, colorDefault);
		_dialogChooseColor.setLocationRelativeTo(this);
		_dialogChooseColor.setVisible(true);
	}
	
	
	public File[] showOpenMultiFilesDialog(File dir, ExtensionFileFilter[] filters) {
		// Returns the chosen files, or null when the user cancels. A directory that is null or not
		// a directory leaves the chooser where it was; when filters are given, all are added and
		// the first becomes active.
		File[] files = null;
		JFileChooser fileChooser = getFileChooser();
		
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (dir != null && dir.isDirectory()) fileChooser.setCurrentDirectory(dir);
		
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.resetChoosableFileFilters();
		if (filters != null) {
			for (int i = 0; i < filters.length; ++i) {
				fileChooser.addChoosableFileFilter(filters[i]);
			}
			fileChooser.setFileFilter(filters[0]);
		}
		
		int intent = fileChooser.showOpenDialog(this);
		
		if (intent == JFileChooser.APPROVE_OPTION) {
			files = fileChooser.getSelectedFiles();
		}
		
		return files;
	}
	
	
	public File showOpenSingleFileDialog(File dir, ExtensionFileFilter[] filters) {
		// Single-file counterpart of the method above; returns null on cancel.
		File file = null;
		JFileChooser fileChooser = getFileChooser();
		
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (dir != null && dir.isDirectory()) fileChooser.setCurrentDirectory(dir);
		
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.resetChoosableFileFilters();
		if (filters != null) {
			for (int i = 0; i < filters.length; ++i) {
				fileChooser.addChoosableFileFilter(filters[i]);
			}
			fileChooser.setFileFilter(filters[0]);
		}
		
		int intent = fileChooser.showOpenDialog(this);
		
		if (intent == JFileChooser.APPROVE_OPTION) {
			file = fileChooser.getSelectedFile();
		}
		
		return file;
	}
	
	
	public File showOpenSingleDirectoryDialog(File dir) {
		// Switches the shared chooser to directories only with no filters; the other methods set
		// files-only mode again before use.
		File file = null;
		JFileChooser fileChooser = getFileChooser();
		
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (dir != null && dir.isDirectory()) fileChooser.setCurrentDirectory(dir);
		
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.resetChoosableFileFilters();
		
		int intent = fileChooser.showOpenDialog(this);
		
		if (intent == JFileChooser.APPROVE_OPTION) {
			file = fileChooser.getSelectedFile();
		}
		
		return file;
	}
	
	
	public File showSaveFileDialog(File dir, File defaultFile, ExtensionFileFilter[] filters) {
		// Returns the file to write, or null if the user cancels. When the active filter is one of
		// the given ones and the path does not already end with its extension (compared
		// case-insensitively), "." and the extension are appended, so "result" with "csv" becomes
		// "result.csv" while "RESULT.CSV" is kept. An existing file needs confirmation, and
		// answering No reopens the chooser, so the loop ends only on cancel, a file that does not
		// exist yet, or Yes.
		File file = null;
		JFileChooser fileChooser = getFileChooser();
		
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (dir != null && dir.isDirectory()) fileChooser.setCurrentDirectory(dir);
		
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.resetChoosableFileFilters();
		if (filters != null && 0 < filters.length) {
			for (int i = 0; i < filters.length; ++i) {
				fileChooser.addChoosableFileFilter(filters[i]);
			}
			fileChooser.setFileFilter(filters[0]);
		}
		
		if (defaultFile != null) {
			fileChooser.setSelectedFile(defaultFile);
		}
		boolean toOverwrite = false;
					
		do {
			// Reset on each pass so that cancelling after a declined overwrite returns null rather
			// than the earlier file.
			file = null;
			int intent = fileChooser.showSaveDialog(this);
			
			if (intent != JFileChooser.APPROVE_OPTION) {
				break;
			}
			
			file = fileChooser.getSelectedFile();
			
			FileFilter filter = fileChooser.getFileFilter();
			
			if (filters != null && filter != null) {
				for (int i = 0; i < filters.length; ++i) {
					// Filters are compared by identity, so only the exact instances passed in can
					// trigger the extension rule.
					if (filter == filters[i]) {
						String path = file.getAbsolutePath();
						String extension = filters[i].getExtension();
					
						if (extension != null && !path.toUpperCase().endsWith(extension.toUpperCase())) {
							file = new File(path + "." + extension);
						}
					}
				}
			}
			if (!file.exists()) {
				break;
			}
			
			String message = _rm.getString("dialog.confirm.fileOverwrite.message");
			String title = _rm.getString("dialog.confirm.fileOverwrite.title");
			toOverwrite = showConfirmationDialog(message, title);
			
		} while (!toOverwrite);
		
		return file;
	}
	
	public String[] showImportMultiFilesDialog(String title) {
		// The dialog's result is read right after setVisible returns; a cancelled dialog gives
		// null.
		ImportMultiFilesDialog dialogImportMultiFiles = new ImportMultiFilesDialog(this, _eventListener, title);
		dialogImportMultiFiles.setLocationRelativeTo(this);
		dialogImportMultiFiles.setVisible(true);
		String[] filePaths = null;
		if (!dialogImportMultiFiles.isCanceled()) {
			filePaths = dialogImportMultiFiles.getFilePaths();
		}
		return filePaths;
	}
	
	
	
	public void showPartialViewDialog(
			PartialViewConfiguration partialViewConfiguration,
			float distance,
			float[] boundingbox,
			String[] intValueLabels,
			int[][] intValues) {
		// This dialog reports through the partial-view listener given to the constructor rather
		// than through _eventListener.
		PartialViewDialog dialogPartialView = new PartialViewDialog(this, _partialViewConfigurationListener, partialViewConfiguration, distance, boundingbox, intValueLabels, intValues);
		dialogPartialView.setLocationRelativeTo(this);
		dialogPartialView.setVisible(true);
	}
	
	public void showVectorConfigurationDialog(
			VectorArrowConfiguration vectorArrowConfiguration,
			String[] variableLabels) {
		
		// A new dialog is built on each call from the current arrow configuration and variable
		// labels.
		VectorConfigurationDialog dialogVectorConfiguration = new VectorConfigurationDialog(this, _eventListener, vectorArrowConfiguration, variableLabels);
		dialogVectorConfiguration.setLocationRelativeTo(this);
		dialogVectorConfiguration.setVisible(true);
	}
	
	public void showFontChooserDialog(String target, Font initialFont) {
		FontChooserDialog fontChooserDialog = new FontChooserDialog(this, _eventListener, target, initialFont);
		fontChooserDialog.setLocationRelativeTo(this);
		fontChooserDialog.setVisible(true);
	}
	
	public void showPointStyleChooserDialog(String target, String initialStyle, int initialSize) {
		PointStyleChooserDialog pintStyleChooser = new PointStyleChooserDialog(this, _eventListener, target, initialStyle, initialSize);
		pintStyleChooser.setLocationRelativeTo(this);
		pintStyleChooser.setVisible(true);
	}
	
	public void showColorRangeDialog() {
		// Created once and registered in _setDialogs; later calls show the same instance again
		// without re-initialising it.
		if (_dialogColorRange == null) {
			_dialogColorRange = new ColorRangeDialog(this, _eventListener);
			_setDialogs.add(_dialogColorRange);
		}
		
		_dialogColorRange.setLocationRelativeTo(this);
		_dialogColorRange.setVisible(true);
	}
	
	public void showSetParameterDialog(String command, int parameterType, String initialText) {
		// Reused across calls; init supplies the command the dialog will report, the kind of value
		// and the starting text.
		if (_dialogSetParameter == null) {
			_dialogSetParameter = new SetParameterDialog(this, _eventListener);
			_setDialogs.add(_dialogSetParameter);
		}
		
		_dialogSetParameter.init(command, parameterType, initialText);
		_dialogSetParameter.setLocationRelativeTo(this);
		_dialogSetParameter.setVisible(true);
	}
	
	public void showOptionDialog() {
		OptionDialog dialogOption = new OptionDialog(this, _eventListener);
		
		dialogOption.setLocationRelativeTo(this);
		dialogOption.setVisible(true);
	}
	
	
	public int showSelectOptionDialog(String message, String title, String[] options) {
		// Returns whatever getSelectedIndex gives once setVisible returns; -1 is only the local
		// starting value. The dialog is not positioned relative to the frame.
		int result = -1;
		SimpleSelectOptionDialog simpleSelectOptionDialog = new SimpleSelectOptionDialog(this, _eventListener, message, title, options);
		simpleSelectOptionDialog.setVisible(true);
		result = simpleSelectOptionDialog.getSelectedIndex();
		return result;
	}
	
	
	public boolean showConfirmationDialog(String message, String title) {
		// Yes returns true; No or closing the box returns false.
		int result = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return (result == JOptionPane.YES_OPTION);
	}
	
	
	public void showChangeColorBarPositionAndSizeDialog() {
		//カラーバーの位置とサイズの変更
		ChangeColorBarPositionAndSizeDialog dialogChangeColorBarPositionAndSize = new ChangeColorBarPositionAndSizeDialog(this, _eventListener);
		dialogChangeColorBarPositionAndSize.setLocationRelativeTo(this);
		dialogChangeColorBarPositionAndSize.setVisible(true);
	}
	
	
	public void showChangeColorDistributionDialog() {
		//色の分布の変更
		ChangeColorDistributionDialog dialogChangeColorDistribution = new ChangeColorDistributionDialog(this, _eventListener);
		dialogChangeColorDistribution.setLocationRelativeTo(this);
		dialogChangeColorDistribution.setVisible(true);
	}
	
	
	public SingleBarMonitorDialog showSingleBarMonitorDialog() {
		
		SingleBarMonitorDialog dialogSingleBarMonitor = new SingleBarMonitorDialog(this);
		dialogSingleBarMonitor.init();
		dialogSingleBarMonitor.setLocationRelativeTo(this);
		
		return dialogSingleBarMonitor;
		
	}
	
	
	public DoubleBarMonitorDialog showDoubleBarMonitorDialog() {
		
		DoubleBarMonitorDialog dialogDoubleBarMonitor = new DoubleBarMonitorDialog(this);
		dialogDoubleBarMonitor.init();
		dialogDoubleBarMonitor.setLocationRelativeTo(this);
		
		return dialogDoubleBarMonitor;
		
	}
	
	
	public void showCopyableInformationDialog(String message, String title, boolean isModal) {
		
		CopyableInformationDialog dialogCopyableInformation
		= new CopyableInformationDialog(this, isModal);
		// The message is set and the dialog packed before centring, so it sizes to the text and is
		// centred at its final size.
		dialogCopyableInformation.setMessage(message, title);
		dialogCopyableInformation.pack();
		dialogCopyableInformation.setLocationRelativeTo(this);
		dialogCopyableInformation.setVisible(true);
	}
	
	
	public RenderMovieDialog showRendeMovieDialog(int mode) {
		// The dialog is shown first and then returned, so the caller can read its settings after
		// setVisible returns.
		RenderMovieDialog dialogRenderMovie = new RenderMovieDialog(this, _eventListener, mode);
		dialogRenderMovie.setLocationRelativeTo(this);
		dialogRenderMovie.setVisible(true);
		return dialogRenderMovie;
	}
	
	
	public void showPropertiesDialog(String[][][] properties) {
		
		// The properties dialog is shown without being positioned relative to the frame.
		PropertiesDialog dialogProperties = new PropertiesDialog(this, properties);
		dialogProperties.setVisible(true);
		
	}
	
	public void showModelListDialog(ImportFilesListener importListener, String[] filePaths, boolean isDynamicModeEnabled) {
		// The dialog is built on the first call with that call's import listener; later calls
		// reuse it and only re-run init with the new paths and dynamic-mode flag.
		if (_dialogModelList == null) {
			_dialogModelList = new ModelListDialog(this, _eventListener, importListener);
		}
		_dialogModelList.init(filePaths, isDynamicModeEnabled);
		_dialogModelList.setVisible(true);
	}
	
	public void addFileToModelListDialog(String filePath) {
		// Does nothing until showModelListDialog has created the dialog.
		if (_dialogModelList != null) {
			_dialogModelList.addFileToList(filePath);
		}
	}
	
	public StartMovieRenderingDialog showStartMovieRenderingDialog(int mode) {
		
		// Like showRendeMovieDialog, the dialog is shown before being returned to the caller.
		StartMovieRenderingDialog dialogStartMovieRendering = new StartMovieRenderingDialog(this, _eventListener, mode);
		dialogStartMovieRendering.setLocationRelativeTo(this);
		dialogStartMovieRendering.setVisible(true);
		
		return dialogStartMovieRendering;
		
	}
	
	public void showExtractDataAlongLineDialog(float[] boundingbox) {
		// A new dialog is built per call from the given bounding box.
		ExtractDataAlongLineDialog dialogExtractDataAlongLine = new ExtractDataAlongLineDialog(this, _eventListener, boundingbox);
		dialogExtractDataAlongLine.setLocationRelativeTo(this);
		dialogExtractDataAlongLine.setVisible(true);
		
	}
	
	
	
	public void showComputeParticlePathLineDialog(String[] filePaths, SetParticlePathLineFileListener listener) {
		
		// Receives the file paths and the path-line listener of this call; a new dialog is made
		// each time.
		ComputeParticlePathLineDialog dialogComputeParticlePathLine = new ComputeParticlePathLineDialog(this, _eventListener, filePaths, listener);
		dialogComputeParticlePathLine.setLocationRelativeTo(this);
		dialogComputeParticlePathLine.setVisible(true);
	}
	
	public void showEditCoordinatesDialog(ModelControlListener modelControlListener, int volumeID, int pointID, float x, float y, float z) {
		
		// Reports through the given model control listener with the volume and point IDs and the
		// current coordinates.
		EditCoordinatesDialog dialogEditCoordinates = new EditCoordinatesDialog(this, modelControlListener, volumeID, pointID, x, y, z);
		dialogEditCoordinates.setLocationRelativeTo(this);
		dialogEditCoordinates.setVisible(true);
	}
	
	public void showValueCalculationSettingDialog(ValueCalculationListener listener, ValueCalculationManager valueCalculationManager) {
		
		// init loads the current calculation settings before the dialog is shown.
		ValueCalculationSettingDialog valueCalculationSettingDialog = new ValueCalculationSettingDialog(this, _eventListener, listener);
		valueCalculationSettingDialog.init(valueCalculationManager);
		valueCalculationSettingDialog.setLocationRelativeTo(this);
		valueCalculationSettingDialog.setVisible(true);
	}
	
	
	public void updateModelListDialog() {
		if (_dialogModelList != null && _dialogModelList.isVisible()) {
		}
	}
	
	public String[] getFilePathsOfModelListDialog() {
		// Returns paths only while the model list dialog exists and is visible; otherwise null.
		String[] filePaths = null;
		if (_dialogModelList != null && _dialogModelList.isVisible()) {
			filePaths = _dialogModelList.getFilePaths();
		}
		return filePaths;
	}

}
