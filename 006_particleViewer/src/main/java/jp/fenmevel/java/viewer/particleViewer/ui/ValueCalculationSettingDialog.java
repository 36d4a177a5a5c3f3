/*
 * Edits the list of calculated values that are added on top of the existing raw values. The table
 * shows one read-only row per raw value, followed by editable rows with a label, a numeric type
 * and a script, each named v plus its row index. init(manager) stores the ValueCalculationManager
 * returned by getCopy and fills the table from it. check validates the added rows and writes them
 * into that stored manager. Apply then hands the manager to the ValueCalculationListener, Save
 * writes it to a properties file, and loading a file reads into it and refills the table. The
 * inner model and renderer read the dialog's _rm and _valueCalculationManager, so init(manager)
 * must run before the table is shown or edited.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jp.fenmevel.java.viewer.particleViewer.control.ValueCalculationListener;
import jp.fenmevel.java.viewer.particleViewer.control.ValueCalculationManager;
import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

/**
 * 計算値追加設定ダイアログ
 */
public class ValueCalculationSettingDialog extends JDialog implements ActionListener{

	/**
	 * 計算値追加設定のテーブルモデル
	 */
	protected class CustomTableModel extends DefaultTableModel{

		// 列数
		protected static final int NUM_COLUMNS = 4;

		// 変数名列番号
		protected static final int INDEX_VARIABLE_NAME = 0;

		// label列番号
		protected static final int INDEX_LABEL = 1;

		// 数値型列番号
		protected static final int INDEX_NUMERICAL_TYPE = 2;

		// script列番号
		protected static final int INDEX_SCRIPT = 3;

		/**
		 * Header texts looked up from resources once, when the model is built.
		 */
		protected String[] _columnNames = new String[NUM_COLUMNS];

		/**
		 * One list of four strings per row; the variable-name slot is stored but getValueAt never
		 * reads it.
		 */
		protected ArrayList<ArrayList<String>> _listSettings;

		/**
		 * Kept equal to _listSettings.size() by clear, addRow and removeRow; getRowCount returns
		 * it.
		 */
		protected int _nRows;

		/**
		 * Constructor
		 */
		public CustomTableModel(){

			// The overridden getters and setters read only _listSettings and _nRows, not the rows
			// this constructor passes to the base class.
			super(/* rowCount */4, /* columnCount */0);

			_columnNames[INDEX_VARIABLE_NAME] =
				_rm.getString(LABEL_TABLE_COLUMN_PRE + "variableName");

			_columnNames[INDEX_LABEL] =
				_rm.getString(LABEL_TABLE_COLUMN_PRE + "label");

			_columnNames[INDEX_NUMERICAL_TYPE] =
				_rm.getString(LABEL_TABLE_COLUMN_PRE + "type");

			_columnNames[INDEX_SCRIPT] =
				_rm.getString(LABEL_TABLE_COLUMN_PRE + "script");

			_listSettings = new ArrayList<ArrayList<String>>();
		}

		/**
		 * データをクリアする。
		 * 
		 * <p>
		 * このメソッドで、<code>fireTableDataChanged()</code>の呼び出しは行わない。
		 * </p>
		 */
		public void clear(){
			// The caller must fire the change itself; init does this through refreshTable after
			// refilling the rows.
			_listSettings.clear();
			_nRows = 0;
		}

		/**
		 * テーブルに行を追加する
		 */
		public void addRow(){

			// A new row has empty strings in all four columns, so check reports a blank script,
			// label and type until the user fills them in.
			ArrayList<String> tmp = new ArrayList<String>();
			for(int i = 0; i < CustomTableModel.NUM_COLUMNS; i++){
				tmp.add("");
			}

			_listSettings.add(tmp);
			_nRows++;
		}

		/**
		 * 指定行を削除する。
		 * ただし、最初の<code>ValueRawOld</code>の行を削除しようとした場合、無視される。
		 */
		@Override
		public void removeRow(int row){

			// Rows below getNumValuesRawOld cannot be removed, and -1 (nothing selected) is
			// ignored. With 3 raw values, removing row 2 does nothing, while removing row 3 shifts
			// later rows up, so their v-names change.
			if(_nRows > 0 && row >= 0 && row < _nRows &&
				row >= _valueCalculationManager.getNumValuesRawOld()){

				_listSettings.remove(row);
				_nRows--;
			}
		}

		@Override
		public int getColumnCount(){
			return CustomTableModel.NUM_COLUMNS;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex){

			// Every column reports String, so JTable uses the Object renderer registered in
			// buildUI for all cells.
			Class<?> clazz = String.class;

			switch(columnIndex){
			case INDEX_VARIABLE_NAME:
				clazz = String.class;
				break;
			case INDEX_LABEL:
				clazz = String.class;
				break;
			case INDEX_NUMERICAL_TYPE:
				clazz = String.class;
				break;
			case INDEX_SCRIPT:
				clazz = String.class;
				break;
			default:
				break;
			}

			return clazz;
		}

		@Override
		public String getColumnName(int columnIndex){

			String columnName = "";

			// An out-of-range column index gets an empty header, not an exception.
			if( 0 <= columnIndex && columnIndex < _columnNames.length ){
				columnName = _columnNames[columnIndex];
			}

			return columnName;
		}

		@Override
		public int getRowCount(){
			return _nRows;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex){

			// Out-of-range writes are dropped silently.
			if(rowIndex < 0 || rowIndex >= getRowCount() ||
				columnIndex < 0 || columnIndex >= getColumnCount()){
				return;
			}

			_listSettings.get(rowIndex).set(columnIndex, (String)value);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex){

			if(rowIndex < 0 || rowIndex >= getRowCount() ||
				columnIndex < 0 || columnIndex >= getColumnCount()){

				return null;
			}

			// The name is derived from the row index, so row 4 shows "v4"; check builds the same
			// name for its error messages.
			if(columnIndex == INDEX_VARIABLE_NAME){
				return "v" + rowIndex;
			}

			return _listSettings.get(rowIndex).get(columnIndex);
		}

		@Override
		public boolean isCellEditable(int row, int column){

			boolean isEditable = true;

			// Raw-value rows are read-only in every column, and the variable-name column is
			// read-only in every row.
			if(row < _valueCalculationManager.getNumValuesRawOld()){
				isEditable = false;
			}

			if(column == INDEX_VARIABLE_NAME){
				isEditable = false;
			}

			return isEditable;
		}
	}

	/**
	 * 編集可否と選択状態に応じて背景色を変えるセルレンダラ
	 */
	protected class CustomTableCellRenderer extends DefaultTableCellRenderer{

		/**
		 * Constructor
		 */
		public CustomTableCellRenderer(){
			super();
		}

		@Override
		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column
		){

			// The base call sets the text and default colors, which the lines below then override.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// 編集可能か
			boolean isEditable = table.isCellEditable(row, column);

			// Only the background varies; the text is forced to black in every state.
			setForeground(Color.BLACK);

			// 背景色
			if(isSelected){

				// The focused editable cell turns yellow to mark where typing will go; other
				// selected cells use the table's selection color.
				if(hasFocus && isEditable){
					setBackground(Color.YELLOW);
				}
				else{
					setBackground(_table.getSelectionBackground());
				}
			}
			else{

				// Unselected read-only cells are grey on raw-value rows and cyan in the name
				// column of added rows.
				if(!isEditable){

					if(row < _valueCalculationManager.getNumValuesRawOld()){
						setBackground(COLOR_VAUES_OLD);
					}
					else{
						setBackground(COLOR_VARIABLE_NAME_TO_ADD);
					}
				}
				else{
					setBackground(table.getBackground());
				}
			}

			return this;
		}
	}

	private static final String LABEL_PRE = "dialog.valueCalculationSetting.";

	private static final String LABEL_TABLE_COLUMN_PRE =
		ValueCalculationSettingDialog.LABEL_PRE + "table.column.";

	/** 既存値(編集不能)の行のセルの色 */
	private static final Color COLOR_VAUES_OLD = new Color(150, 150, 150);

	/** 追加行の変数名カラムの色 */
	private static final Color COLOR_VARIABLE_NAME_TO_ADD = new Color(0, 255, 255);

	/** <code>Logger</code> */
	private Logger _logger = Logger.getLogger(this.getClass().getName());

	/** <code>ResourceManager</code> */
	private ResourceManager _rm;

	/** <code>View2DEventListener</code> */
	private View2DEventListener _eventListener;

	/**
	 * Receives the manager only when check passes during apply.
	 */
	private ValueCalculationListener _valueCalculationListener;
	/**
	 * Holds what getCopy returned in init(manager); it stays null until then.
	 */
	private ValueCalculationManager _valueCalculationManager;

	private JButton _btSelectValueCalculationPropertiesFile;
	private JButton _btSaveValueCalculationPropertiesFile;
	private JButton _btClose;
	private JButton _btAddLine;
	private JButton _btRemoveLine;
	private JButton _btApply;

	private JTable _table;
	private CustomTableModel _tableModel;

	/**
	 * コンストラクタ
	 */
	public ValueCalculationSettingDialog(
		JFrame parent, 
		View2DEventListener eventListener, 
		ValueCalculationListener valueCalculationListener
	){

		super(parent, /* isModal */false);

		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_eventListener = eventListener;
		_rm = ResourceManager.getInstance();
		_valueCalculationListener = valueCalculationListener;

		buildUI();
	}

	/**
	 * 画面作成
	 */
	private void buildUI(){

		this.setTitle(_rm.getString(LABEL_PRE + "title"));

		_tableModel = new CustomTableModel();
		_table = new JTable(_tableModel);
		// Registered for Object.class; since the model reports String, JTable falls back to this
		// renderer for every column.
		_table.setDefaultRenderer(Object.class, new CustomTableCellRenderer());

		{
			// The combo box limits the type cell to the two strings that check maps to codes 1 and
			// 2.
			JComboBox<String> comboBox = new JComboBox<String>();
			comboBox.addItem("int");
			comboBox.addItem("float");

			TableColumn column = _table.getColumnModel().getColumn(CustomTableModel.INDEX_NUMERICAL_TYPE);
			column.setCellEditor(new DefaultCellEditor(comboBox));
		}

		_btSelectValueCalculationPropertiesFile = new JButton(_rm.getString(LABEL_PRE + "selectFile"));
		_btSelectValueCalculationPropertiesFile.addActionListener(this);

		_btSaveValueCalculationPropertiesFile = new JButton(_rm.getString(LABEL_PRE + "save"));
		_btSaveValueCalculationPropertiesFile.addActionListener(this);

		_btClose = new JButton(_rm.getString(LABEL_PRE + "close"));
		_btClose.addActionListener(this);

		_btAddLine = new JButton(_rm.getString(LABEL_PRE + "addLine"));
		_btAddLine.addActionListener(this);

		_btRemoveLine = new JButton(_rm.getString(LABEL_PRE + "removeLine"));
		_btRemoveLine.addActionListener(this);

		_btApply = new JButton(_rm.getString(LABEL_PRE + "apply"));
		_btApply.addActionListener(this);

		JPanel plButton = new JPanel();
		plButton.setLayout(new GridLayout(1, 6));

		plButton.add(_btSelectValueCalculationPropertiesFile);

		plButton.add(_btSaveValueCalculationPropertiesFile);

		plButton.add(_btAddLine);
		plButton.add(_btRemoveLine);
		plButton.add(_btApply);
		plButton.add(_btClose);

		JScrollPane scrollPane = new JScrollPane(
			_table, 
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
		);
		scrollPane.setPreferredSize( new Dimension(100, 200) );

		Container cp = this.getContentPane();
		cp.setLayout(new BorderLayout());

		cp.add(scrollPane, BorderLayout.CENTER);
		cp.add(plButton, BorderLayout.SOUTH);
		cp.add(new JLabel(_rm.getString(LABEL_PRE + "message")), BorderLayout.NORTH);
	}

	/**
	 * ActionListener
	 */
	public void actionPerformed(ActionEvent e){
		
		Object source = e.getSource();

		if(source == _btClose){
			this.setVisible(/* isVisible */false);
		}
		// 行追加
		else if(source == _btAddLine){

			_tableModel.addRow();
			refreshTable();
		}
		// 行削除
		else if(source == _btRemoveLine){

			// Returns -1 when no row is selected, which removeRow ignores.
			int selectedRow = _table.getSelectedRow();

			_tableModel.removeRow(selectedRow);
			refreshTable();
		}
		// 適用
		else if(source == _btApply){
			apply();
		}
		// 計算値追加設定ファイル読込
		else if(source == _btSelectValueCalculationPropertiesFile){
			selectValueCalculationPropertiesFile();
		}
		// 保存
		else if(source == _btSaveValueCalculationPropertiesFile){
			saveValueCalculationPropertiesFile();
		}
	}

	/**
	 * _tableModelの変化を_tableに伝え、更新させる
	 */
	private void refreshTable(){
		_tableModel.fireTableDataChanged();
	}
	

	/**
	 * 初期化
	 */
	public void init(ValueCalculationManager valueCalculationManager){		
		// All later edits, loads, saves and applies act on the stored copy rather than on the
		// argument.
		_valueCalculationManager = valueCalculationManager.getCopy();
		init();
		
	}

	/**
	 * 初期化
	 */
	public void init(){

		// Cancelling drops a half-typed value so it is not written into rows that are about to be
		// rebuilt.
		if(_table.isEditing()){
			_table.getCellEditor().cancelCellEditing();
		}

		_tableModel.clear();

		// 列
		int nValuesRawOld = _valueCalculationManager.getNumValuesRawOld();    // Values_rawの数
		String[] labelsRowOld = _valueCalculationManager.getLabelRawOld();         // Values_rawのlabel
		String[] labelsToAdd = _valueCalculationManager.getLabelsToAdd();         // 追加される計算値のlabel
		String[] scripts = _valueCalculationManager.getScriptsToAdd();            // 追加計算値のscript
		int[] numericalTypesToAdd = _valueCalculationManager.getNumericalTypesToAdd();  // 数値型(1: int, 2: float)

		// Values_rawを表示
		for(int i = 0; i < nValuesRawOld; i++){

			// Raw-value rows get only their label; type and script stay empty.
			_tableModel.addRow();
			_tableModel.setValueAt(labelsRowOld[i], /* rowIndex */i, CustomTableModel.INDEX_LABEL);
		}

		// 追加計算値を表示
		if(labelsToAdd != null && scripts != null && numericalTypesToAdd != null){
			// Added rows are skipped unless all three arrays are present, and they are indexed by
			// the label count. Each added row is placed after the raw rows, so with 3 raw values
			// the first added value lands in row 3.
			for(int i = 0; i < labelsToAdd.length; i++){

				_tableModel.addRow();
				_tableModel.setValueAt(labelsToAdd[i], /* rowIndex */i + nValuesRawOld, CustomTableModel.INDEX_LABEL);
				_tableModel.setValueAt(scripts[i], /* rowIndex */i + nValuesRawOld, CustomTableModel.INDEX_SCRIPT);

				// Type code 1 shows "int" and 2 shows "float"; any other code leaves the cell
				// empty, so check will flag it.
				if(numericalTypesToAdd[i] == 1){
					_tableModel.setValueAt("int", /* rowIndex */i + nValuesRawOld, CustomTableModel.INDEX_NUMERICAL_TYPE);
				}
				else if(numericalTypesToAdd[i] == 2){
					_tableModel.setValueAt("float", /* rowIndex */i + nValuesRawOld, CustomTableModel.INDEX_NUMERICAL_TYPE);
				}
			}
		}

		refreshTable();

		// Resizes the dialog to fit the rebuilt table.
		this.pack();
	}

	/**
	 * 計算値追加設定ファイルを保存する
	 */
	private void saveValueCalculationPropertiesFile(){

		// チェックをする
		boolean isOK = this.check();

		// check has already written the table into the manager, so the saved file matches the
		// table. If the file chooser returns null, nothing is written, but the manager still keeps
		// the checked rows.
		if(isOK){

			String extension = _rm.getString("extension.properties.name");
			String description = _rm.getString("extension.properties.description");

			ExtensionFileFilter[] filters = new ExtensionFileFilter[1];
			filters[0] = new ExtensionFileFilter(/* isAcceptsDirectory */true);
			filters[0].setExtensions(extension, /* isSetDescription */true);
			filters[0].setDescription(description);

			File selectedFile = _eventListener.showSaveFileDialog(/* defaultDirPath */null, filters);

			if(selectedFile != null){
				String filePath = selectedFile.getAbsolutePath();

				_valueCalculationManager.saveSettings(filePath);
			}
		}
	}

	/**
	 * 計算値追加設定ファイルを選択する
	 */
	private void selectValueCalculationPropertiesFile(){

		String extension = _rm.getString("extension.properties.name");
		String description = _rm.getString("extension.properties.description");

		ExtensionFileFilter[] filters = new ExtensionFileFilter[1];
		filters[0] = new ExtensionFileFilter(/* isAcceptsDirectory */true);
		filters[0].setExtensions(extension, /* isSetDescription */true);
		filters[0].setDescription(description);

		File selectedFile = _eventListener.showOpenSingleFileDialog(/* defaultDirPath */null, filters);

		if(selectedFile != null){
			// Loads into the same manager object, then rebuilds the table from it. The change
			// reaches the listener only after Apply.
			_valueCalculationManager.loadSettings(selectedFile.getAbsolutePath());
			init();
		}
	}

	/**
	 * 入力された計算値追加設定が正しいか確認し、
	 * 正しければリスナーに設定する
	 */
	public void apply(){

		// チェックをする
		boolean isOK = this.check();
		
		// An invalid table leaves the listener untouched; check has already shown the errors.
		if(isOK){
			_valueCalculationListener.setValueCalculationManager(_valueCalculationManager);
		}
	}

	/**
	 * 入力された計算値追加設定をチェックし、正しければ設定する。
	 * true: 正しい
	 */
	public boolean check(){

		// Committing the cell being edited makes its typed text part of the values checked below.
		if(_table.isEditing()){
			_table.getCellEditor().stopCellEditing();
		}

		boolean isOK = true;
		
		StringBuilder sbError = new StringBuilder();

		int nRow = _tableModel.getRowCount();
		int nValuesOld = _valueCalculationManager.getNumValuesRawOld();
		// Only rows after the raw values are checked; for example, 3 raw values and 5 rows give 2
		// added values, named v3 and v4.
		int nValuesToAdd = nRow - nValuesOld;
		String script, strNumericalType, label, strFormat, variableName;

		String[] scripts = new String[nValuesToAdd];
		int[] numericalTypesToAdd = new int[nValuesToAdd];
		String[] labelsToAdd = new String[nValuesToAdd];

		for(int i = 0; i < nValuesToAdd; i++){

			variableName = "v" + (i + nValuesOld);
			script = (String)_tableModel.getValueAt(i + nValuesOld, CustomTableModel.INDEX_SCRIPT);
			label = (String)_tableModel.getValueAt(i + nValuesOld, CustomTableModel.INDEX_LABEL);
			strNumericalType = (String)_tableModel.getValueAt(i + nValuesOld, CustomTableModel.INDEX_NUMERICAL_TYPE);

			int numericalType = -1;

			// 計算式チェック
			if(script != null && script.length() != 0){

				// The script is checked together with its row index, which is also the index in
				// its variable name.
				if(! ValueCalculationManager.checkScript(script, i + nValuesOld)){

					// 間違っている場合、エラーメッセージに追記
					strFormat = _rm.getString(LABEL_PRE + "error.script.invalid");
					Common.append(sbError, String.format(strFormat, variableName));
					isOK = false;
				}
			}
			else{
				strFormat = _rm.getString(LABEL_PRE + "error.script.blank");
				Common.append(sbError, String.format(strFormat, variableName));
				isOK = false;
			}

			// ラベルチェック
			if(label == null || label.length() == 0){

				// Null or empty labels are rejected.
				strFormat = _rm.getString(LABEL_PRE + "error.label.blank");
				Common.append(sbError, String.format(strFormat, variableName));
				isOK = false;
			}

			// 数値型チェック(1: int, 2: float)
			if(strNumericalType != null){

				// Only the exact strings "int" and "float" are accepted. The empty string from a
				// new row gets the same blank-type error as null.
				if(strNumericalType.equals("int")){
					numericalType = 1;
				}
				else if(strNumericalType.equals("float")){
					numericalType = 2;
				}
				else{
					strFormat = _rm.getString(LABEL_PRE + "error.numericalType.blank");
					Common.append(sbError, String.format(strFormat, variableName));
					isOK = false;
				}
			}
			else{
				strFormat = _rm.getString(LABEL_PRE + "error.numericalType.blank");
				Common.append(sbError, String.format(strFormat, variableName));
				isOK = false;
			}

			// Values are collected even for failing rows but reach the manager only if every row
			// passed.
			scripts[i] = script;
			labelsToAdd[i] = label;
			numericalTypesToAdd[i] = numericalType;
		}

		if(isOK){
			// Writes all added values at once; on failure the manager keeps its previous settings.
			_valueCalculationManager.setLablestoAdd(nValuesToAdd, scripts, numericalTypesToAdd, labelsToAdd);
		}
		// 入力値に誤りがあった場合、エラーメッセージを通知
		else{

			// One dialog lists every error from every row, and a single row can add several lines.
			String message =
				_rm.getString(LABEL_PRE + "error.message") + Common.EOL +
				sbError.toString();
			String title = _rm.getString(LABEL_PRE + "error.title");

			_eventListener.showErrorMessageDialog(message, title);
		}

		return isOK;
	}
}
