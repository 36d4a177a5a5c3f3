/*
 * Builds a triangle surface mesh for a particle model and fills a MeshModel with it. The source
 * file's path hash and last-modified time name a binary cache file, which is read when allowed;
 * otherwise particles are grouped by material, each group is wrapped by a gift-wrapping generator,
 * and the pieces are joined, doubled so each triangle appears in both windings, and saved back to
 * the cache. MeshUtil then derives edges, normals and neighbour tables from that connectivity.
 * cancel() may come from another thread: it sets a volatile flag checked between materials and
 * forwards to the generator currently running.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import java.io.File;
import java.util.logging.Logger;

import jp.fenmevel.java.geometry.geometryUtil.MeshUtil;
import jp.fenmevel.java.viewer.particleViewer.io.BinaryFileReader;
import jp.fenmevel.java.viewer.particleViewer.io.BinaryFileWriter;
import jp.fenmevel.java.viewer.particleViewer.io.FileImporter;
import jp.fenmevel.java.viewer.particleViewer.io.IOUtil;
import jp.fenmevel.java.viewer.particleViewer.model.MeshModel;
import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.SurfaceMeshGeneratorByGiftWrappingAlgorithm;

/**
 * メッシュの生成を行うクラスです。
 *
 */
public class MeshGenerationControl {
	
	/**
	 * Extension passed to FileImporter when deriving the mesh cache path.
	 */
	private static final String EXTENSION_MESH = "mesh";
	
	private Logger _logger;
	
	/**
	 * Holds the generator for the material in progress so cancel() can reach it; it is replaced
	 * for each material.
	 */
	private SurfaceMeshGeneratorByGiftWrappingAlgorithm _surfaceMeshGenerator;
	/**
	 * Volatile so a cancel from another thread is seen by the generation loop; nothing here resets
	 * it, so once set, later generation on this instance produces no new mesh.
	 */
	private volatile boolean _isCanceled;

	/**
	 * ロガーの設定を行う。
	 */
	public MeshGenerationControl() {
		_logger = Logger.getLogger(this.getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
	}
	
	/**
	 * 処理をキャンセルします。
	 */
	public void cancel() {
		_isCanceled = true;
		if(_surfaceMeshGenerator != null) {
			_surfaceMeshGenerator.cancel();
		}
	}
	
	/**
	 * パーティクルモデルのメッシュを生成します。
	 * 
	 * @param modelInput メッシュを生成するパーティクルモデル
	 * @param modelOutput 生成されたメッシュを格納するMeshModelオブジェクト
	 * @param toUseCacheFile キャッシュファイルを使用するかどうかのフラグ
	 * @return 生成成功時にはtrue、それ以外の場合にはfalse
	 */
	public boolean generateMeshForParticleModel(
		ParticleModel modelInput, MeshModel modelOutput, boolean toUseCacheFile
	) {
		// False is returned for null arguments, a missing source file, empty coordinates, a
		// non-positive distance, or when no connectivity could be obtained; modelOutput is written
		// only on success.
		boolean isSuccess = false;
		
		if(modelInput != null && modelOutput != null) {
			
			int elementType;
			int nNodes;
			float[] coords;
			int[] connectivitySurfaceMesh = null;

			String filePath = modelInput.getFilePath();
			coords = modelInput.getCoords();
			float particleDistance = modelInput.getDistance();

			//キャッシュファイルの存在を確認する。
			File fileModel = new File(filePath);
			String filePathMeshCache = "";
			// The cache key needs the file's modification time, so a missing source file ends the
			// call before any cache lookup.
			if(!fileModel.exists()) {
				_logger.info("File not found : " + filePath);
				return false;
			} else {
				//ファイルパスのハッシュコードを取得。
				int hashFilePath = filePath.hashCode();
				// Because the key includes the modification time, editing the source file yields a
				// new cache path and the old cache is not reused.
				long lastModified = fileModel.lastModified();
				//メッシュのキャッシュファイルのパスを生成。
				filePathMeshCache = FileImporter.toCacheFilePath(hashFilePath, lastModified,EXTENSION_MESH);
			}
			File fileMeshCache = new File(filePathMeshCache);

			if(coords != null && coords.length > 0 && particleDistance > 0.0f) {
				//表面メッシュを生成。
				
				//表面メッシュのキャッシュファイルを読み込む。
				if(toUseCacheFile) {
					if(fileMeshCache.exists()) {
						connectivitySurfaceMesh = getMeshConnectivityFromCacheFile(fileMeshCache);
					}
				}

				
				// Regenerate when the cache file is absent, was not read (toUseCacheFile false),
				// or could not be parsed.
				if(!fileMeshCache.exists() || connectivitySurfaceMesh == null) {
					int nParticles;
					int [] materialIDs;
					byte[] surfaceLevels;
					float[] boundingBox = new float[6];
					
					// Coordinates are interleaved x,y,z, so 9 floats give 3 particles.
					nParticles = coords.length / 3;
					// May be null; generation then treats all particles as a single material.
					materialIDs = modelInput.getValuesInt("MaterialID");
					surfaceLevels = modelInput.getSurfaceLevels();
					boundingBox[0] = modelInput.getMinX();
					boundingBox[1] = modelInput.getMinY();
					boundingBox[2] = modelInput.getMinZ();
					boundingBox[3] = modelInput.getMaxX();
					boundingBox[4] = modelInput.getMaxY();
					boundingBox[5] = modelInput.getMaxZ();
					
					//パーティクル点程度からサーフェースメッシュを生成する。
					int[] connectivitySurfaceMeshRaw =
						generateMeshForParticleModelSub(
							nParticles,particleDistance,coords,boundingBox, materialIDs, surfaceLevels
						);
					
					//各三角形を表裏両方の向きで格納する。
					if(connectivitySurfaceMeshRaw != null) {
						// Each triangle (a,b,c) is stored as (a,b,c) and (a,c,b), so 6 raw indices
						// become 12; the cache holds this doubled array, so a cached read needs no
						// further doubling.
						connectivitySurfaceMesh = new int[connectivitySurfaceMeshRaw.length * 2];
						for(int i = 0,ix3 = 0,ix6 = 0; i < connectivitySurfaceMeshRaw.length; i += 3,ix3 += 3,ix6 += 6) {
							connectivitySurfaceMesh[ix6]   = connectivitySurfaceMeshRaw[ix3];
							connectivitySurfaceMesh[ix6+1] = connectivitySurfaceMeshRaw[ix3+1];
							connectivitySurfaceMesh[ix6+2] = connectivitySurfaceMeshRaw[ix3+2];
							connectivitySurfaceMesh[ix6+3] = connectivitySurfaceMeshRaw[ix3];
							connectivitySurfaceMesh[ix6+4] = connectivitySurfaceMeshRaw[ix3+2];
							connectivitySurfaceMesh[ix6+5] = connectivitySurfaceMeshRaw[ix3+1];
						}
						
						//生成したメッシュをキャッシュファイルに保存。
						saveMeshToCacheFile(fileMeshCache,null,connectivitySurfaceMesh);
						
						// This count includes both orientations of every triangle.
						if(connectivitySurfaceMesh != null) _logger.info("Number of surface mesh : " + (connectivitySurfaceMesh.length / 3));
					}
				}
					
				if(connectivitySurfaceMesh != null) {
					//表面メッシュから表面辺を抽出。
					elementType = 10;
					// All particles are nodes, not only surface ones, because the connectivity
					// holds global particle indices.
					nNodes = coords.length / 3;
					MeshUtil meshUtil = new MeshUtil(elementType,nNodes,coords,connectivitySurfaceMesh);
					meshUtil.extractEdgesFromSurfaceMesh();
					
					int[] connectivityEdges      = meshUtil.getConnectivityOfSurfaceEdges();
					int[] connectivityMainEdges  = meshUtil.getConnectivityOfMainEdges();
					byte[] normals               = meshUtil.getNormalsOfSurfaceElements();
					byte[] normalsEdges          = meshUtil.getNormalsOfSurfaceEdges();
					byte[] normalsMainEdges      = meshUtil.getNormalsOfMainEdges();
					int[] mapSurfaceFaceToGlobalElement            = meshUtil.getMapSurfaceFaceToGlobalElement();
					int[][] mapGlobalNodeToGlobalElement           = meshUtil.getMapGlobalNodeToGlobalElement();
					int[][] neighborElementIDs       = meshUtil.getNeighborElementIDs();
					int[][] neighborSurfaceElementIDs    = meshUtil.getNeighborSurfaceElementIDs();
					
					//生成されたメッシュをMeshModelインスタンスに設定。
					modelOutput.setFilePath("Surface mesh for particle model");
					modelOutput.setCoords(coords);
					modelOutput.setGeometry(
						elementType,
						null,connectivitySurfaceMesh,normals,connectivityEdges,
						normalsEdges,
						connectivityMainEdges,normalsMainEdges,
						mapSurfaceFaceToGlobalElement,mapGlobalNodeToGlobalElement,
						neighborElementIDs,neighborSurfaceElementIDs
					);
					modelOutput.setValues(
						modelInput.getValuesInt(),modelInput.getLabelsInt(),
						modelInput.getValuesFloat(),modelInput.getLabelsFloat(),
						modelInput.getLabelsRaw()
					);

					isSuccess = true;
				}
			} else {
				StringBuffer sb = new StringBuffer();
				if(coords == null) {
					if(sb.length() > 0) sb.append(Common.EOL);
					sb.append("The array of coordinates is null.");
				} else if(coords.length == 0) {
					if(sb.length() > 0) sb.append(Common.EOL);
					sb.append("The length of array of coordinates is 0.");
				}
				if(particleDistance <= 0.0f) {
					if(sb.length() > 0) sb.append(Common.EOL);
					sb.append("Particle distance must be a positive number. ParticleDistance=" + particleDistance);
				}
				
				if(sb.length() > 0) {
					_logger.info(sb.toString());
				}
			}
			
		}
		
		return isSuccess;
	}
	
	private int[] generateMeshForParticleModelSub(
		int nParticles, float particleDistance,
		float[] coords, float[] boundingBox, int[] materialIDs, byte[] surfaceLevels
	) {
		
		return generateMeshForParticleModelSub1(
			nParticles,particleDistance,coords,boundingBox, materialIDs, surfaceLevels
		);
	}

	private int[] generateMeshForParticleModelSub1(
		int nParticles, float particleDistance,
		float[] coords, float[] boundingBox, int[] materialIDs, byte[] surfaceLevels
	) {
		
		int minMaterialID = 0;
		int maxMaterialID = 0;
		// materialIDs must hold at least nParticles entries; when it is null both bounds stay 0
		// and a single pass covers every particle.
		if(materialIDs != null) {
			minMaterialID = materialIDs[0];
			maxMaterialID = materialIDs[0];
			int tmpMaterialID;
			for(int i = 1; i < nParticles; i++) {
				tmpMaterialID = materialIDs[i];
				if(minMaterialID > tmpMaterialID) minMaterialID = tmpMaterialID;
				if(maxMaterialID < tmpMaterialID) maxMaterialID = tmpMaterialID;
			}
		}
		
		//----------------------------------------------------------------------
		//パーティクル座標から材料ごとにサーフェースメッシュを生成する。
		//----------------------------------------------------------------------
		int[][] stackMesh = new int[maxMaterialID - minMaterialID + 1][];
		for(int materialID = minMaterialID; materialID <= maxMaterialID; materialID++) {
			// Cancellation is checked once per material, so a material already being wrapped is
			// stopped only through the generator's own cancel.
			if(_isCanceled) return null;
			float[] coordsForMeshing = null;
			int[] mapNodeID = null;
			
			// First pass counts the material's particles, second pass copies them; arrays are
			// allocated only for a non-zero count, so empty materials are skipped.
			for(int loop = 0; loop < 2; loop++) {
				int countParticle = 0;
				int countParticleX3 = 0;
				for(int i = 0, ix3 = 0; i < nParticles; i++, ix3 += 3) {
					if(materialIDs == null || materialIDs[i] == materialID) {
						if(loop == 1 && coordsForMeshing != null) {
							coordsForMeshing[countParticleX3]   = coords[ix3];
							coordsForMeshing[countParticleX3+1] = coords[ix3+1];
							coordsForMeshing[countParticleX3+2] = coords[ix3+2];
							// Records which global particle each local node came from.
							mapNodeID[countParticle] = i;
						}
						countParticle++;
						countParticleX3 += 3;
					}
				}
				if(loop == 0 && countParticle > 0) {
					coordsForMeshing = new float[countParticle * 3];
					mapNodeID = new int[countParticle];
				}
			}
			
			if(coordsForMeshing != null) {
				//パーティクル座標からサーフェースメッシュを生成する。
				int[] tmpPartialMesh = null;
				try {
					_surfaceMeshGenerator = new SurfaceMeshGeneratorByGiftWrappingAlgorithm(coordsForMeshing,particleDistance);
					_surfaceMeshGenerator.generateMesh();
					tmpPartialMesh = _surfaceMeshGenerator.getConnectivity();
					if(tmpPartialMesh == null) {
						_logger.info("tmpPartialMesh==null");
					} else {
						_logger.info("tmpPartialMesh=" + tmpPartialMesh.length + "  : nElements=" + (tmpPartialMesh.length / 3));
					}
				} catch (Exception e) {
					// A generator failure drops only this material's surface; the other materials
					// are still joined.
					tmpPartialMesh = null;
					e.printStackTrace();
				}
				if(tmpPartialMesh != null) {
					//局所節点IDを全体節点IDに変換。
					for(int i = 0; i < tmpPartialMesh.length; i++) {
						// Local to global, e.g. if this material holds particles 4, 7 and 9, local
						// index 1 becomes 7.
						tmpPartialMesh[i] = mapNodeID[tmpPartialMesh[i]];
					}
					stackMesh[materialID - minMaterialID] = tmpPartialMesh;
				}
			}
		}
		if(_isCanceled) return null;
		//----------------------------------------------------------------------
		//各材料ごとのサーフェースメッシュを結合。
		//----------------------------------------------------------------------
		int[] connectivityMesh = null;
		// Same count-then-fill pattern, concatenating in material order; if no material produced
		// triangles the result is null.
		for(int loop = 0; loop < 2; loop++) {
			int countElements = 0;
			for(int i = 0; i < stackMesh.length; i++) {
				int[] tmpMesh = stackMesh[i];
				if(tmpMesh != null) {
					for(int j = 0; j < tmpMesh.length; j++) {
						if(loop == 1) {
							connectivityMesh[countElements] = tmpMesh[j];
						}
						countElements++;
					}
				}
			}
			if(loop == 0 && countElements > 0) {
				connectivityMesh = new int[countElements];
				countElements = 0;
			}
		}

		return connectivityMesh;
	}
	
	/**
	 * The cache holds an int element count and an int nodes-per-element for the volume mesh, that
	 * many ints (skipped here), then the same layout for the surface mesh; any read or close
	 * failure returns null, which triggers regeneration.
	 */
	private int[] getMeshConnectivityFromCacheFile(File file) {
		
		boolean isSuccess = true;
		int[] connectivity = null;
		
		BinaryFileReader bfr = null;
		try {
			boolean isNIOMode = false;
			bfr = IOUtil.getBinaryFileReader(file,isNIOMode);
			
			int nElements,typeMesh,nEntities;
			nElements = bfr.readInt();
			typeMesh = bfr.readInt();
			nEntities = nElements * typeMesh;
			for(int i = 0; i < nEntities; i++) {
				bfr.readInt();
			}
			
			int nElementsSurface,typeSurfaceMesh,nEntitiesSurface;
			nElementsSurface = bfr.readInt();
			typeSurfaceMesh = bfr.readInt();
			nEntitiesSurface = nElementsSurface * typeSurfaceMesh;
			connectivity = new int[nEntitiesSurface];
			for(int i = 0; i < nEntitiesSurface; i++) {
				connectivity[i] = bfr.readInt();
			}
			
		} catch(Exception e) {
			_logger.info("Error occured in raeding cache file : " + file.getAbsolutePath());
			isSuccess = false;
		}

		if(bfr != null) {
			try {
				bfr.close();
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}
		
		if(!isSuccess) {
			connectivity = null;
		}

		return connectivity;
	}

	private void saveMeshToCacheFile(File file, int[] connectivityMesh, int[] connectivitySurfaceMesh) {
		
		boolean isSuccess = true;

		// Nodes per element: 4 for the volume section and 3 for surface triangles; the reader
		// relies on these header values.
		int TYPE_MESH = 4;
		int TYPE_SURFACE_MESH = 3;

		if(file != null) {
			
			//親ディレクトリがない場合は作成。
			File dir = file.getParentFile();
			if(!dir.exists()) {
				dir.mkdirs();
			}

			BinaryFileWriter bfw = null;
			try {
				bfw = new BinaryFileWriter(file);

				//メッシュのデータ。
				int nElements = 0;
				// Only a positive multiple of the type is written; otherwise the count stays 0, so
				// the header still matches what the reader expects.
				if(connectivityMesh != null && connectivityMesh.length > 0 && (connectivityMesh.length%TYPE_MESH == 0)) {
					nElements = connectivityMesh.length/TYPE_MESH;
				}
				
				//メッシュの表面のデータ。
				int nElementsSurface = 0;
				if(connectivitySurfaceMesh != null && connectivitySurfaceMesh.length > 0 && (connectivitySurfaceMesh.length%TYPE_SURFACE_MESH == 0)) {
					nElementsSurface = connectivitySurfaceMesh.length/TYPE_SURFACE_MESH;
				} else if(connectivitySurfaceMesh == null) {
					_logger.info("Connectivity of surface mesh is null.");
				} else if(connectivitySurfaceMesh.length <= 0 || (connectivitySurfaceMesh.length%TYPE_SURFACE_MESH != 0)) {
					StringBuffer sb = new StringBuffer();
					sb.append("Length of connectivity of surface mesh : " + connectivitySurfaceMesh.length);
					if(connectivitySurfaceMesh.length <= 0) {
						sb.append(Common.EOL);
						_logger.info("Length of connectivity of surface mesh must be larger than 0.");
					}
					if(connectivitySurfaceMesh.length%TYPE_SURFACE_MESH != 0) {
						sb.append(Common.EOL);
						_logger.info("Length of connectivity of surface mesh must be a multiple of TYPE_SURFACE_MESH=" + TYPE_SURFACE_MESH + ".");
					}
				}

				int tmpSize = nElements > nElementsSurface ? nElements : nElementsSurface;
				// Sized for the larger section at 4 nodes of 4 bytes and reused for both, e.g. 100
				// surface triangles give 1600 bytes, of which the surface section uses 1200.
				byte[] buffer = new byte[tmpSize * TYPE_MESH * 4];
				
				//要素数を書き込み。
				bfw.writeInt(nElements);
				bfw.writeInt(TYPE_MESH);
				int offset1 = 0,offset2 = 0;
				for(int i = 0; i < nElements; i++) {
					for(int j = 0; j < TYPE_MESH; j++) {
						IOUtil.addToByteArray(buffer,connectivityMesh[offset1 + j],offset2);
						offset2 += 4;
					}
					offset1 += TYPE_MESH;
				}
				// Only the filled bytes are written; with zero elements only the two header ints
				// appear.
				bfw.writeByteArray(buffer,0,offset2);
				
				//サーフェース要素数を書き込み。
				bfw.writeInt(nElementsSurface);
				bfw.writeInt(TYPE_SURFACE_MESH);
				offset1 = 0; offset2 = 0;
				for(int i = 0; i < nElementsSurface; i++) {
					for(int j = 0; j < TYPE_SURFACE_MESH; j++) {
						IOUtil.addToByteArray(buffer,connectivitySurfaceMesh[offset1 + j],offset2);
						offset2 += 4;
					}
					offset1 += TYPE_SURFACE_MESH;
				}
				bfw.writeByteArray(buffer,0,offset2);

			} catch(Exception e) {
				// Write failures are only logged and the method returns normally, so the caller
				// keeps using the mesh it already has in memory.
				_logger.info("Error occured in saveing mesh to cache file : " + file.getAbsolutePath());
				isSuccess = false;
			}



			// Close is attempted even after a write error.
			if(bfw != null) {
				try {
					bfw.close();
				} catch (Exception e) {
					isSuccess = false;
					e.printStackTrace();
				}
			}
			
		}

	}

}
