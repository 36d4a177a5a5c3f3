/*
 * Wraps one View2D window and forwards almost every call to it unchanged, so control code reaches
 * the window through this class. The constructor builds the View2D from the event listener, the
 * partial-view listener and the main component. When asked, it also puts a drag-and-drop handler
 * on that same component, and files dropped there go to the import listener. Every other method
 * only delegates to the one View2D field; those that return a value pass back what View2D returns,
 * including the monitor and movie dialogs it creates.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JComponent;

import jp.fenmevel.java.viewer.particleViewer.ui.DnDTransferHandler;
import jp.fenmevel.java.viewer.particleViewer.ui.DoubleBarMonitorDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.RenderMovieDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.SingleBarMonitorDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.StartMovieRenderingDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.View2D;
import jp.fenmevel.java.viewer.particleViewer.ui.render.PartialViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.VectorArrowConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

/**
 * 2Dビュー画面の生成と制御を行います。
 */
public class View2DControl
{
	/**
	 * Logger named after this object's class. Its level is set once in the constructor from the
	 * shared global level.
	 */
	private Logger _logger;
	/**
	 * The single View2D behind this controller. It is assigned only in the constructor and used by
	 * every other method, so after dispose the calls still go to the disposed window.
	 */
	private View2D _view2D;

	/**
	 * 2Dビュー画面のインスタンスを生成します。
	 * 
	 * @param eventListener イベント処理を行うインスタンス
	 * @param partialViewConfigurationListener 部分表示パラメータ設定ダイアログのイベント処理を行うインスタンス
	 * @param importFilesListener ドラッグアンドドロップで指定されたファイルの読込み処理を行うインスタンス
	 * @param mainComponent 画面表示を行うコンポーネント。このコンポーネントをドラッグアンドドロップで使用可能にする。
	 * @param toEnableDnDTransferHandler ドラッグアンドドロップの設定を行うか否か
	 */
	public View2DControl(View2DEventListener eventListener,
		PartialViewConfigurationListener partialViewConfigurationListener,
		ImportFilesListener importFilesListener,
		JComponent mainComponent, boolean toEnableDnDTransferHandler)
	{
		_logger = Logger.getLogger(this.getClass().getName());
		// Logger.getLogger returns the same named logger to every caller, so this level applies to
		// all instances of this class, not just this one.
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		// mainComponent is both the component View2D displays and the one given the transfer
		// handler below, so drops land on the visible view.
		_view2D = new View2D(eventListener, partialViewConfigurationListener, mainComponent);
		// When the flag is false, importFilesListener is never touched in this class and may be
		// null. When it is true, mainComponent must be non-null, because it is dereferenced.
		if(toEnableDnDTransferHandler){
			DnDTransferHandler dndTransferHandler = new DnDTransferHandler(importFilesListener);
			// setTransferHandler replaces any handler the component already had.
			mainComponent.setTransferHandler(dndTransferHandler);
		}
	}

	/**
	 * Only enabling is exposed here; there is no matching call to disable these menu items.
	 */
	public void setEnabledAdvanceFunctionMenuItems(){
		_view2D.setEnabledAdvanceFunctionMenuItems();
	}
/////////////////////////////////////////////////////////////////
//
// View2Dへのインターフェース
//
//////////////////////////////////////////////////////////////////
	public void dispose(){
		// Releases the window through View2D. The field keeps its reference afterward and is never
		// reassigned.
		_view2D.dispose();
	}

	public void hideAllDialogs(){
		_view2D.hideAllDialogs();
	}

	public void saveWindowPosition(){
		 _view2D.saveWindowPosition();
	}

	public boolean isEnabled(){
		return _view2D.isEnabled();
	}

	public void setEnabled(boolean isEnabled){
		_view2D.setEnabled(isEnabled);
	}

	public void setFileMenuEnabled(boolean isEnabled){
		_view2D.setFileMenuEnabled(isEnabled);
	}

	public void setVisible(boolean isVisible) {
		_view2D.setVisible(isVisible);
	}

	public void setCursor(Cursor cursor){
		_view2D.setCursor(cursor);
	}

	/**
	 * Passes the whole ViewConfiguration, and View2D sets the check state of its visibility menus
	 * from it.
	 */
	public void setStateOfVisibleMenus(ViewConfiguration viewConfiguration) {
		_view2D.setStateOfVisibleMenus(viewConfiguration);
	}

	public void setTitle(String title) {
		_view2D.setTitle(title);
	}

	public void setWindowSize(int width, int height) {
		_view2D.setWindowSize(width, height);
	}

	public void makeColorMeaningMenus(String[] variableNames) {
		_view2D.makeColorMeaningMenus(variableNames);
	}

	/**
	 * Picks one entry by variable name among the menus built by makeColorMeaningMenus.
	 */
	public void setColorMeaningMenu(String variableName) {
		_view2D.setColorMeaningMenu(variableName);
	}

	public void clearRecentFileList() {
		_view2D.clearRecentFileList();
	}

	public void updateRecentFileList(ArrayList<String> recentFileList) {
		// The list object is handed to View2D as is; nothing is copied here.
		_view2D.updateRecentFileList(recentFileList);
	}

	public void setStatusText(int labelID, String text) {
		// labelID picks which status label receives the text; View2D defines the valid IDs.
		_view2D.setStatusText(labelID, text);
	}

	public void showContextMenu(int x, int y, int type) {
		// The screen position and the type code are both interpreted by View2D.
		_view2D.showContextMenu(x, y, type);
	}

	public void showAboutDialog() {
		_view2D.showAboutDialog();
	}

	public void showErrorMessageDialog(String message, String title) {
		_view2D.showErrorMessageDialog(message, title);
	}

	public void showColorChooserDialog(
		String title, Color currentColor, Color defaultColor)
	{
		// Returns nothing, so the chosen color has to reach the program by some path other than
		// this return value.
		_view2D.showColorChooserDialog(title, currentColor, defaultColor);
	}

	public File[] showOpenMultiFilesDialog(File folder, ExtensionFileFilter[] filters) {
		// Returns whatever View2D returns; the result on cancel is also decided by View2D.
		return _view2D.showOpenMultiFilesDialog(folder, filters);
	}

	public File showOpenSingleFileDialog(File folder, ExtensionFileFilter[] filters) {
		return _view2D.showOpenSingleFileDialog(folder, filters);
	}

	public File showOpenSingleDirectoryDialog(File folder) {
		return _view2D.showOpenSingleDirectoryDialog(folder);
	}

	public File showSaveFileDialog(File folder, File initSelectedFile, ExtensionFileFilter[] filters) {
		return _view2D.showSaveFileDialog(folder, initSelectedFile, filters);
	}

	public String[] showImportMultiFilesDialog(String title) {
		// Unlike the file-chooser methods above, the result comes back as path strings rather than
		// File objects.
		return _view2D.showImportMultiFilesDialog(title);
	}

	public void showPartialViewDialog(PartialViewConfiguration partialViewConfiguration,
		float stepSpanFor3DView, float[] boundingBoxValues, String[] selectedIDsLabel, int[][] selectedIDs)
	{
		// Forwards the configuration, the 3D step span, the bounding box and the selected IDs
		// together with their labels, all unchanged.
		_view2D.showPartialViewDialog(partialViewConfiguration,
			stepSpanFor3DView, boundingBoxValues, selectedIDsLabel, selectedIDs);
	}

	public void showVectorConfigurationDialog(
		VectorArrowConfiguration vectorArrowConfiguration, String[] variableLabels)
	{
		// variableLabels gives the choices the dialog offers for arrow components. The edited
		// configuration is not returned here.
		_view2D.showVectorConfigurationDialog(vectorArrowConfiguration, variableLabels);
	}

	public void showFontChooserDialog(
		String target, Font initialFont)
	{
		_view2D.showFontChooserDialog(target, initialFont);
	}

	public void showPointStyleChooserDialog(
		String drawMode, String initialPointStyle, int initialDrawMode)
	{
		_view2D.showPointStyleChooserDialog(drawMode, initialPointStyle, initialDrawMode);
	}

	public void showColorRangeDialog() {
		_view2D.showColorRangeDialog();
	}

	public void showSetParameterDialog(String propertyName, int parameterType, String description) {
		_view2D.showSetParameterDialog(propertyName, parameterType, description);
	}

	public void showOptionDialog() {
		_view2D.showOptionDialog();
	}

	public int showSelectOptionDialog(String message, String title, String[] items) {
		// Returns View2D's answer as an int: the chosen item.
		return _view2D.showSelectOptionDialog(message, title, items);
	}

	public boolean showConfirmationDialog(String message, String title) {
		return _view2D.showConfirmationDialog(message, title);
	}

	public void showChangeColorBarPositionAndSizeDialog() {
		_view2D.showChangeColorBarPositionAndSizeDialog();
	}

	public void showChangeColorDistributionDialog() {
		_view2D.showChangeColorDistributionDialog();
	}

	public SingleBarMonitorDialog showSingleBarMonitorDialog(){
		// Returns the dialog instance so the caller can keep updating its bar while work runs.
		return _view2D.showSingleBarMonitorDialog();
	}

	public DoubleBarMonitorDialog showDoubleBarMonitorDialog(){
		// Same as the single-bar form, but the returned dialog has two bars to update.
		return _view2D.showDoubleBarMonitorDialog();
	}

	public void showCopyableInformationDialog(String message, String title, boolean hasOkButton) {
		_view2D.showCopyableInformationDialog(message, title, hasOkButton);
	}

	public RenderMovieDialog showRendeMovieDialog(int renderer) {
		// renderer is a numeric code passed through unchanged; the returned dialog is the one
		// View2D shows.
		return _view2D.showRendeMovieDialog(renderer);
	}

	public void showPropertiesDialog(String[][][] propertyTable) {
		_view2D.showPropertiesDialog(propertyTable);
	}

	public void showModelListDialog(ImportFilesListener importListener, String[] names, boolean isModelExistent) {
		// The import listener here is passed separately from the one used for drag and drop in the
		// constructor, so the two may differ.
		_view2D.showModelListDialog(importListener, names, isModelExistent);
	}

	public void addFileToModelListDialog(String filePath) {
		// Acts on the model list dialog opened by showModelListDialog.
		_view2D.addFileToModelListDialog(filePath);
	}

	public StartMovieRenderingDialog showStartMovieRenderingDialog(int movieType) {
		return _view2D.showStartMovieRenderingDialog(movieType);
	}

	public void showExtractDataAlongLineDialog(float[] boundingbox) {
		_view2D.showExtractDataAlongLineDialog(boundingbox);
	}

	public void showComputeParticlePathLineDialog(String[] modelNames, SetParticlePathLineFileListener listener) {
		// listener receives the parameters the user enters; nothing is returned.
		_view2D.showComputeParticlePathLineDialog(modelNames, listener);
	}

	public void showEditCoordinatesDialog(ModelControlListener listener, int modelID, int id, float x,float y,float z){
		// Passes the particle's model ID, its ID and its current coordinates. Edited values go to
		// the listener, not back through this call.
		_view2D.showEditCoordinatesDialog(listener, modelID, id, x, y, z);
	}
	
	public void showValueCalculationSettingDialog(
		ValueCalculationListener listener,  ValueCalculationManager valueCalculationManager)
	{
		_view2D.showValueCalculationSettingDialog(listener,  valueCalculationManager);
	}

	public void updateModelListDialog(){
		_view2D.updateModelListDialog();
	}

	public String[] getFilePathsOfModelListDialog(){
		// Reads back the paths currently held by that same model list dialog.
		return _view2D.getFilePathsOfModelListDialog();
	}
}
