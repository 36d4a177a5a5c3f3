package jp.fenmevel.java.viewer.particleViewer.control;

import java.io.File;

/**
 * ファイル入力時に発生するImportFilesイベントリスナ。
 */
public interface ImportFilesListener {
	/**
	 * ファイル入力時に呼ばれるメゾット
	 * 
	 * @param files 入力するファイルの配列
	 */
	public void importFiles(File[] files);
	/**
	 * ファイル入力時に呼ばれるメゾット
	 * 
	 * @param files 入力するファイルの配列
	 * @param isSurfaceMeshGeneratable 表面メッシュの生成を実行するかどうかのフラグ。
	 * @param toUseCacheFile キャッシュファイルを使用するかどうかのフラグ。
	 */
	public void importFiles(File[] files,boolean isSurfaceMeshGeneratable,boolean toUseCacheFile);
	/**
	 * ファイル入力時に呼ばれるメゾット
	 * 
	 * @param filePaths 入力するファイルパスの配列
	 */
	public void importFiles(String[] filePaths);
	/**
	 * ファイル入力時に呼ばれるメゾット
	 * 
	 * @param filePaths 入力するファイルパスの配列
	 * @param isSurfaceMeshGeneratable 表面メッシュの生成を実行するかどうかのフラグ。
	 * @param toUseCacheFile キャッシュファイルを使用するかどうかのフラグ。
	 */
	public void importFiles(String[] filePaths,boolean isSurfaceMeshGeneratable,boolean toUseCacheFile);
}
