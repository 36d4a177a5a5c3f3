/*
 * Splits the bounding box of the input points into a regular 3D grid of cubic buckets of side
 * interval, padded by optional extra layers on each side, and gathers the buckets into groups of
 * GROUP_SIZE per axis. The constructor only stores the interval and the box; init must follow,
 * because it snaps the box minimum down to a multiple of interval, shifts it by the padding,
 * counts buckets and groups, builds the per-axis index tables and calls the initBucketGroups hook.
 * After init, the methods convert between coordinates, per-axis indices and a serial id in which x
 * varies fastest, and they turn particle boxes into clamped index ranges. The allocateAs methods
 * build typed arrays on the same grid.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory;

import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;

/**
 * 
 * 入力点群を覆うような、 Bucketが重なっていない格子を作成し、BucketArrayを作る。<br>
 * ^y<br>
 * | <br>
 * |__> x <br>
 * z 　　　<br>
 * 他のBucketArrayはこのクラスを継承して、メモリと振り分けのロジックを共有する。
 * 
 * メモリ上にパーティクルを振り分けるときに、500*500*500*sizeof(float)=0.5GB、のメモリー使用量になるから、<br>
 * キャッシュの親和性を考えて、以下のように複数のバケツから属するGroupを設計しました。
 * 各Groupのサイズ：GROUP_SIZE^3（ 各グループには、GROUP_SIZE＊GROUP_SIZE＊GROUP_SIZEのバケツを含む）、<br>
 * 初期でメモリに作成するGroup数：Group_NUMx*Group_NUMy*Group_NUMz、<br>
 * 初期でメモリに作成するバケツ数：Bucket_NUMx*Bucket_NUMy*Bucket_NUMz、<br>
 * <br>
 * _mapBucketIndexToGroupIndex[i],入力されたBucketインデックスi(iはx,y,zともに指す)に対して、属するGroupの位置を返す。<br>
 * _mapBucketIndexToBucketIndexInGroup[i],入力されたBucketインデックスi(iはx,y,zともに指す)に対して、Group内の位置を返す<br>
 * 具体的には↓
 * <p>
 * <li>int tmpGroupPosX=_mapBucketIndexToGroupIndex[i]  (= i/GROUP_SIZE)
 * <li>int tmpPosInGroupX=_mapBucketIndexToBucketIndexInGroup[i]  (= i%GROUP_SIZE)
 * </p>
 * 
 */
public class BucketArray3D {

	/**
	 * When true, init reads JVM heap figures before and after initBucketGroups and builds a
	 * report; the report is logged only when isVerbose is set.
	 */
	private static final boolean TO_SHOW_AMOUNT_OF_USED_MEMORY_IN_INITIALIZATION=true;
	
	/**
	 * getSerialBucketID returns this for any index outside the grid; valid ids start at 0, so -1
	 * never matches a real bucket.
	 */
	public static final long INVALID_BUCKET_SERIAL_ID=-1;

	/*######################### 	保有パラメーター   #########################  */
	protected Logger _logger;
	
	
	/**
	 * ###########################
	 * float
	 * ###########################
	 * 
	 */
	/// Bucketの大きさ
	protected float _interval;

	/// 入力bounding boxの左下一番前の座標
	protected Point3f _minOfInput;

	/// 入力の範囲（x,y,z次元の範囲）
	protected Point3f _rangeOfInput;
	
	/// 基準点（min）よりintervalの整数倍に相対した、一番前の一番左下の格子の座標点を保持する。
	protected Point3f _lowestOfBuckets;
	
	/**
	 * ###########################
	 * bucket
	 * ###########################
	 * 
	 */
	//// bucketの数(x,y,z)
	protected int _nBucketsX;
	protected int _nBucketsY;
	protected int _nBucketsZ;
	protected long _nBuckets;
	
	/**
	 * ###########################
	 * group
	 * ###########################
	 * 
	 */
	//// grouの数(x,y,z)
	protected int _nGroupsX;
	protected int _nGroupsY;
	protected int _nGroupsZ;
	protected long _nGroups;
	
	/**
	 * ###########################
	 * 各軸上のBucketインデックスの対応表
	 * ###########################
	 * 
	 */
	/// 座標indexに対して、所属するbucketGroupの位置を割り当てる
	protected int[] _mapBucketIndexToGroupIndex;
	/// 座標indexに対して、所属するbucketGroupの中の位置をはめる
	protected int[] _mapBucketIndexToBucketIndexInGroup;
	
	/*######################### 	保有パラメーター   #########################  */
	
	private int _nLayersToAddXLow=0;
	/**
	 * The padding layer counts are kept from the last init, so the allocateAs methods can rebuild
	 * a grid with the same layout.
	 */
	private int _nLayersToAddYLow=0;
	private int _nLayersToAddZLow=0;
	private int _nLayersToAddXUp=0;
	private int _nLayersToAddYUp=0;
	private int _nLayersToAddZUp=0;
	
	/**
	 * 1/_interval
	 * loop中等よく使う
	 */
	private float _intervalInverse;
	private float _intervalHalf;
	private float _intervalEPS;
	/**
	 * Set in the constructor to half the interval minus 1% of it (0.49 × interval), which makes
	 * particle boxes a little smaller than a bucket.
	 */
	private float _intervalHalfMinusEPS;



	/**
	 * @param interval
	 *            Bucketの大きさ
	 * @param min
	 *            入力bounding boxの左下⼀番前の座標
	 * @param range
	 *            ⼊⼒bounding boxの各軸⽅向の範囲（max-min）
	 */
	public BucketArray3D(float interval, Point3f min,Point3f range) {
		// Every instance shares one logger by class name, and each construction resets its level
		// to Common.GLOBAL_LOG_LEVEL.
		_logger = Logger.getLogger(BucketArray3D.class.getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		
		_interval=interval;
		// The reciprocal lets the index lookups multiply rather than divide.
		_intervalInverse=1.0f/interval;
		_intervalHalf=_interval/2.0f;
		_intervalEPS=_interval*Common.EPS;
		_intervalHalfMinusEPS=_intervalHalf-_interval*0.01f;

		// The references are stored as they are; the allocateAs methods pass these same objects
		// on.
		_minOfInput = min;
		_rangeOfInput = range;
	}
	
	/**
	 * Takes the arguments as low then up for x, then y, then z, which differs from the order the
	 * fields are declared in.
	 */
	public void init(int nXLow,int nXUp,int nYLow,int nYUp,int nZLow,int nZUp){
		boolean isVerbose=true;
		initImpl(nXLow, nXUp, nYLow, nYUp, nZLow, nZUp, isVerbose);
	}
	
	public void init(int nXLow,int nXUp,int nYLow,int nYUp,int nZLow,int nZUp,boolean isVerbose){
		initImpl(nXLow, nXUp, nYLow, nYUp, nZLow, nZUp, isVerbose);
	}
	
	/**
	 * Must run before any index or coordinate method, since those read _lowestOfBuckets, which
	 * stays null until this runs.
	 */
	private void initImpl(int nXLow,int nXUp,int nYLow,int nYUp,int nZLow,int nZUp,boolean isVerbose){
		_nLayersToAddXLow=nXLow;
		_nLayersToAddYLow=nYLow;
		_nLayersToAddZLow=nZLow;
		_nLayersToAddXUp=nXUp;
		_nLayersToAddYUp=nYUp;
		_nLayersToAddZUp=nZUp;
		
		/*
		 * 最下位の格子点を求め、追加する層の分だけ下にずらす
		 */
		_lowestOfBuckets = getGridPointFromMin(_minOfInput, _interval,isVerbose);
		// Each low padding layer moves the origin one interval down; e.g. with an interval of 0.5
		// and nXLow=2, x drops by 1.0.
		_lowestOfBuckets.x-=_interval*nXLow;
		_lowestOfBuckets.y-=_interval*nYLow;
		_lowestOfBuckets.z-=_interval*nZLow;
		
		/*
		 * Bucketの数を決める、その格子数は、＿rangeOfInput.x を_intervalで割ることに、余りがある場合、１＋
		 */
		_nBucketsX = (int) (_rangeOfInput.x*_intervalInverse)+1 + nXLow + nXUp;
		_nBucketsY = (int) (_rangeOfInput.y*_intervalInverse)+1 + nYLow + nYUp;
		_nBucketsZ = (int) (_rangeOfInput.z*_intervalInverse)+1 + nZLow + nZUp;
		
		if(isVerbose){
			_logger.info("Number of buckets : x "+_nBucketsX+"  : y "+_nBucketsY+" : z "+_nBucketsZ);
		}
		
		
		// When any count is not positive, the method returns here; no totals, tables or groups are
		// set, and initBucketGroups is not called.
		if (!(_nBucketsX > 0 && _nBucketsY > 0 && _nBucketsZ > 0)) {
			_logger.info("Number of buckets must be larger than 0!!");
			return;
		}
		
		/*
		 * Bucketの数計算
		 */
		_nBuckets=1L*_nBucketsX*_nBucketsY*_nBucketsZ;
		
		
		/*
		 * Groupの数を決める、その格子数はBucketからそのまま計算すればいい
		 */
		_nGroupsX = ((_nBucketsX - 1) / BucketGroup.GROUP_SIZE) + 1;
		_nGroupsY = ((_nBucketsY - 1) / BucketGroup.GROUP_SIZE) + 1;
		_nGroupsZ = ((_nBucketsZ - 1) / BucketGroup.GROUP_SIZE) + 1;
		if(isVerbose){
			_logger.info("Number of groups : x "+_nGroupsX+"  ; y "+_nGroupsY+" : z "+_nGroupsZ);
		}
		
		_nGroups=1L*_nGroupsX*_nGroupsY*_nGroupsZ;
		
		// The tables are sized by the longest axis, so one pair of tables serves x, y and z.
		int maxNumBuckets = _nBucketsX;
		if (maxNumBuckets < _nBucketsY) {
			maxNumBuckets = _nBucketsY;
		}
		if (maxNumBuckets < _nBucketsZ) {
			maxNumBuckets = _nBucketsZ;
		}

		_mapBucketIndexToGroupIndex = new int[maxNumBuckets];
		_mapBucketIndexToBucketIndexInGroup = new int[maxNumBuckets];
		for (int i = 0; i < maxNumBuckets; i++) {
			// E.g. with GROUP_SIZE 10, bucket index 23 falls in group 2 at in-group position 3.
			_mapBucketIndexToGroupIndex[i] = i / BucketGroup.GROUP_SIZE;
			_mapBucketIndexToBucketIndexInGroup[i] = i % BucketGroup.GROUP_SIZE;
		}
		
		StringBuffer sb=null;
		if(TO_SHOW_AMOUNT_OF_USED_MEMORY_IN_INITIALIZATION){
			sb=new StringBuffer();
			Runtime runtime = Runtime.getRuntime();
			long totalBefore = runtime.totalMemory();
			long maxBefore= runtime.maxMemory();
			long freeBefore = runtime.freeMemory();
			initBucketGroups();
			runtime = Runtime.getRuntime();
			long totalAfter = runtime.totalMemory();
			long maxAfter= runtime.maxMemory();
			long freeAfter = runtime.freeMemory();
			// The difference in totalMemory is how much the JVM heap grew while the groups were
			// made, not the exact bytes they take, and it is 0 if the heap did not grow.
			long totalUsed = totalAfter - totalBefore;
			String strTotalUsed=Common.FORMAT_FOR_MEMORY_AMOUNT.format(totalUsed);
			
			String strBytes="Bytes";
			sb.append("########################################").append(Common.EOL);
			sb.append("Total memory before create buckets : ").append(totalBefore).append(strBytes).append(Common.EOL);
			sb.append("Total memory after  create buckets : ").append(totalAfter).append(strBytes).append(Common.EOL);
			sb.append("Max   memory before create buckets : ").append(maxBefore).append(strBytes).append(Common.EOL);
			sb.append("Max   memory after  create buckets : ").append(maxAfter).append(strBytes).append(Common.EOL);
			sb.append("Free  memory before create buckets : ").append(freeBefore).append(strBytes).append(Common.EOL);
			sb.append("Free  memory after  create buckets : ").append(freeAfter).append(strBytes).append(Common.EOL);
			sb.append("Total memory for bucket creation   : ").append(strTotalUsed).append(strBytes).append(Common.EOL);
			sb.append("########################################");
			if(isVerbose){
				_logger.info(sb.toString());
			}
		}else{
			initBucketGroups();
		}

	}
	
	/**
	 * This is an empty hook; initImpl calls it after the counts and index tables are set, so an
	 * override can use them to allocate storage.
	 */
	protected void initBucketGroups(){
		// サブクラスでBucketGroupを確保する
	}
	
	/**
	 * 入力のminは変更せず、Intervalの倍数を格子点の座標にする
	 * 
	 * @param min
	 * @param interval
	 * @param isVerbose
	 * @return
	 */
	private Point3f getGridPointFromMin(Point3f min, float interval,boolean isVerbose) {

		// Rounds each coordinate down to a multiple of interval: with an interval of 0.5, 1.2
		// gives 1.0 and -1.2 gives -1.5. A negative value that is already a multiple still moves
		// one step lower, so -1.0 gives -1.5, while 0 gives 0.
		int tmpIntX = 0;
		if (min.x > 0) {
			tmpIntX = (int) (min.x / interval);
		}else if(min.x < 0){
			tmpIntX = -(int) (-min.x / interval)-1;// 負の場合は一つ下の格子点にする
		}

		int tmpIntY = 0;
		if (min.y > 0) {
			tmpIntY = (int) (min.y / interval);
		}else if(min.y < 0){
			tmpIntY = -(int) (-min.y / interval)-1;// 負の場合は一つ下の格子点にする
		}

		int tmpIntZ = 0;
		if (min.z > 0) {
			tmpIntZ = (int) (min.z / interval);
		}else if(min.z < 0){
			tmpIntZ = -(int) (-min.z / interval)-1;// 負の場合は一つ下の格子点にする
		}

		Point3f tmpGridPoin = new Point3f(tmpIntX * interval, tmpIntY
				* interval, tmpIntZ * interval);
		
		if(isVerbose){
			_logger.info("Minmun grid point : (x,y,z)="+tmpGridPoin.toString());
		}

		return tmpGridPoin;
	}
	
	/**
	 * Bucketの大きさ
	 * @return
	 */
	public double getInterval(){
		return _interval;
	}
	
	
	/**
	 * x軸に沿って、bucketの数を返す
	 * @return
	 */
	public int getNumBucketsX(){
		return _nBucketsX;
	}
	
	/**
	 * Y軸に沿って、bucketの数を返す
	 * @return
	 */
	public int getNumBucketsY(){
		return _nBucketsY;
	}
	
	/**
	 * Z軸に沿って、bucketの数を返す
	 * @return
	 */
	public int getNumBucketsZ(){
		return _nBucketsZ;
	}
	
	public long getNumBuckets(){
		return _nBuckets;
	}
	
	public long getSerialBucketID(int indexX,int indexY,int indexZ){
		long tmpID;
		if(indexX<0){
			return INVALID_BUCKET_SERIAL_ID;
		}else if(indexX>=_nBucketsX){
			return INVALID_BUCKET_SERIAL_ID;
		}else if(indexY<0){
			return INVALID_BUCKET_SERIAL_ID;
		}else if(indexY>=_nBucketsY){
			return INVALID_BUCKET_SERIAL_ID;
		}else if(indexZ<0){
			return INVALID_BUCKET_SERIAL_ID;
		}else if(indexZ>=_nBucketsZ){
			return INVALID_BUCKET_SERIAL_ID;
		}else{
			// Computes (z·nY + y)·nX + x; e.g. with nX=7 and nY=5, the bucket (2,3,4) gives
			// (4·5+3)·7+2 = 163.
			tmpID=indexZ*_nBucketsY;
			tmpID+=indexY;
			tmpID*=_nBucketsX;
			tmpID+=indexX;
		}
		return tmpID;
	}
	
	/**
	 * Reverses getSerialBucketID and writes x, y, z into indices[0..2]. It returns false for a
	 * negative serial, a null array or an array shorter than 3, but it does not check the upper
	 * bound, so a serial of _nBuckets or more yields a z of at least _nBucketsZ.
	 */
	public boolean getBucketIndicesFromSerialIndex(long serialIndex,int[] indices){
		if(serialIndex<0||indices==null||indices.length<3){
			///Invalid input parameter;
			return false;
		}else{
			long tmpSerial = serialIndex;
			// E.g. 163 with nX=7 and nY=5: 163%7=2 and 163/7=23, then 23%5=3 and 23/5=4, giving
			// (2,3,4).
			long tmpX = tmpSerial % _nBucketsX;
			tmpSerial /= _nBucketsX;
			long tmpY = tmpSerial % _nBucketsY;
			long tmpZ = tmpSerial / _nBucketsY;
			indices[0]=(int)tmpX;
			indices[1]=(int)tmpY;
			indices[2]=(int)tmpZ;
		}
		
		return true;
	}
	
	/**
	 * 点のx座標に載せてbucketのインデックスＩが分かる
	 * 
	 * @param x
	 * @return
	 */
	public int getBucketIndexX(float x) {
		// The offset from the origin is scaled by 1/interval and nudged by EPS, then truncated.
		// Because int truncation goes toward zero, a point below the origin would land on 0, so
		// one is subtracted. E.g. with an origin of -1 and an interval of 0.5, x=0.3 gives
		// (int)2.6 = 2, and x=-1.2 gives (int)-0.4 = 0, minus 1, so -1.
		return (int) ((x-_lowestOfBuckets.x)*_intervalInverse+Common.EPS )-(x<_lowestOfBuckets.x?1:0);
	}
	
	/**
	 * 点のy座標に載せてbucketのインデックスJが分かる
	 * 
	 * @param y
	 * @return
	 */
	public int getBucketIndexY(float y) {
		// The same truncate-then-correct steps as for x, applied to y.
		int value= (int) ((y-_lowestOfBuckets.y)*_intervalInverse+Common.EPS );
		return value-(y<_lowestOfBuckets.y?1:0);
	}
	
	/**
	 * 点のz座標に載せてbucketのインデックスKが分かる
	 * 
	 * @param z
	 * @return
	 */
	public int getBucketIndexZ(float z) {
		return (int) ((z-_lowestOfBuckets.z)*_intervalInverse+Common.EPS )-(z<_lowestOfBuckets.z?1:0);
	}
	
	/**
	 * 第i個目のBucketの一番x座標が小さい値を返す。 y,zも同様。
	 * 
	 * @param indexX
	 * @return
	 */
	public float getCoordinateXOfLowerCornerOfBucket(int indexX) {
		// No bounds check is made, so an index outside the grid gives a coordinate extended along
		// the same lattice.
		return _lowestOfBuckets.x + _interval * indexX;
	}
	
	public float getCoordinateYOfLowerCornerOfBucket(int indexY) {
		return _lowestOfBuckets.y + _interval * indexY;
	}
	
	public float getCoordinateZOfLowerCornerOfBucket(int indexZ) {
		return _lowestOfBuckets.z + _interval * indexZ;
	}
	
	/**
	 * 第i個目のBucketのx座標の中心点を返す。 y,zも同様。
	 * @param indexX
	 * @return
	 */
	public float getCoordinateXOfCenterOfBucket(int indexX) {
		// The center is the lower corner plus half an interval.
		return _lowestOfBuckets.x + _interval * indexX + _intervalHalf;
	}

	public float getCoordinateYOfCenterOfBucket(int indexY) {
		return _lowestOfBuckets.y + _interval * indexY + _intervalHalf;
	}
	
	public float getCoordinateZOfCenterOfBucket(int indexZ) {
		return _lowestOfBuckets.z + _interval * indexZ + _intervalHalf;
	}
	
	
	/**
	 * The output array must hold at least 3 elements; indices are not checked against the grid.
	 */
	public void getCoordinatesOfLowerCornerOfBucket(int indexX,int indexY,int indexZ,float[] coordinates){
		coordinates[0]=_lowestOfBuckets.x + _interval * indexX;
		coordinates[1]=_lowestOfBuckets.y + _interval * indexY;
		coordinates[2]=_lowestOfBuckets.z + _interval * indexZ;
	}
	
	public void getCoordinatesOfCenterOfBucket(int indexX,int indexY,int indexZ,float[] coordinates){
		coordinates[0]=_lowestOfBuckets.x + _interval * indexX + _intervalHalf;
		coordinates[1]=_lowestOfBuckets.y + _interval * indexY + _intervalHalf;
		coordinates[2]=_lowestOfBuckets.z + _interval * indexZ + _intervalHalf;
	}
	
	/**
	 * allocate a byte array with the same settings
	 * @return
	 */
	public ByteBucketArray3D allocateAsByteBucketArray3D(){
		// The new array gets the same interval, the same input box objects and the same padding,
		// so its indices and serial ids line up one to one with this grid; verbose logging is off.
		boolean isVerbose=false;
		ByteBucketArray3D byteBucketArray3D=new ByteBucketArray3D(_interval,_minOfInput,_rangeOfInput);
		byteBucketArray3D.init(_nLayersToAddXLow, _nLayersToAddXUp, _nLayersToAddYLow, _nLayersToAddYUp, _nLayersToAddZLow, _nLayersToAddZUp,isVerbose);
		return byteBucketArray3D;
	}
	/**
	 * allocate an int array with the same settings
	 * @return
	 */
	public IntBucketArray3D allocateAsIntBucketArray3D(){
		boolean isVerbose=false;
		IntBucketArray3D intBucketArray3D=new IntBucketArray3D(_interval,_minOfInput,_rangeOfInput);
		intBucketArray3D.init(_nLayersToAddXLow, _nLayersToAddXUp, _nLayersToAddYLow, _nLayersToAddYUp, _nLayersToAddZLow, _nLayersToAddZUp,isVerbose);
		return intBucketArray3D;
	}
	
	/**
	 * allocate a float array with the same settings
	 * @return
	 */
	public FloatBucketArray3D allocateAsFloatBucketArray3D(){
		boolean isVerbose=false;
		FloatBucketArray3D floatBucketArray3D=new FloatBucketArray3D(_interval,_minOfInput,_rangeOfInput);
		floatBucketArray3D.init(_nLayersToAddXLow, _nLayersToAddXUp, _nLayersToAddYLow, _nLayersToAddYUp, _nLayersToAddZLow, _nLayersToAddZUp,isVerbose);
		return floatBucketArray3D;
	}
	
	/**
	 * 
	 * @param indexX
	 * @param indexY
	 * @param indexZ
	 * @param rangeOutput { minCoordinateX , minCoordinateY , minCoordinateZ ,
	 *        maxCoordinateX , maxCoordinateY , maxCoordinateZ }
	 * @param particlePositionTypeInt 1000:Bucketの中心, 2000:Bucketの左下の角
	 * @return
	 */
	public boolean getRangeOfParticle(int indexX,int indexY,int indexZ,float[] rangeOutput,int particlePositionTypeInt){

		// Any index outside the grid returns false and leaves rangeOutput untouched.
		if(indexX>=0&&indexY>=0&&indexZ>=0&&indexX<_nBucketsX&&indexY<_nBucketsY&&indexZ<_nBucketsZ){
			float x=0.0f;
			float y=0.0f;
			float z=0.0f;

			// The type code picks the reference point: 1000 is the bucket center and 2000 is the
			// lower corner. Any other code returns false.
			if(particlePositionTypeInt==1000){
				x=getCoordinateXOfCenterOfBucket(indexX);
				y=getCoordinateYOfCenterOfBucket(indexY);
				z=getCoordinateZOfCenterOfBucket(indexZ);
			}else if(particlePositionTypeInt==2000){
				x=getCoordinateXOfLowerCornerOfBucket(indexX);
				y=getCoordinateYOfLowerCornerOfBucket(indexY);
				z=getCoordinateZOfLowerCornerOfBucket(indexZ);
			}else{
				return false;
			}
			
			// The box spans 0.49 × interval on each side of the point; e.g. with an interval of 1
			// and a center at 0.5, x runs from 0.01 to 0.99, so boxes of neighbouring buckets
			// never touch.
			rangeOutput[0] = x-_intervalHalfMinusEPS;
			rangeOutput[1] = y-_intervalHalfMinusEPS;
			rangeOutput[2] = z-_intervalHalfMinusEPS;
			rangeOutput[3] = x+_intervalHalfMinusEPS;
			rangeOutput[4] = y+_intervalHalfMinusEPS;
			rangeOutput[5] = z+_intervalHalfMinusEPS;
		}else{
			return false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * @param rangeInput   { minCoordinateX , minCoordinateY , minCoordinateZ ,
	 *        maxCoordinateX , maxCoordinateY , maxCoordinateZ }
	 * @param rangeOutput { minIndexX , minIndexY , minIndexZ , maxIndexX ,
	 *        maxIndexY , maxIndexZ }
	 * @param particlePositionTypeInt 2000:Bucketの左下の角
	 * @return
	 */
	public boolean getCorrespondingIndexRange(float[] rangeInput,int[] rangeOutput,int particlePositionTypeInt) {
		// These are the plain containing-bucket indices for the box corners, before any
		// adjustment.
		int indexXMin=getBucketIndexX(rangeInput[0]);
		int indexYMin=getBucketIndexY(rangeInput[1]);
		int indexZMin=getBucketIndexZ(rangeInput[2]);
		int indexXMax=getBucketIndexX(rangeInput[3]);
		int indexYMax=getBucketIndexY(rangeInput[4]);
		int indexZMax=getBucketIndexZ(rangeInput[5]);

		// Under type 2000 each particle sits at its bucket's lower corner, so a coordinate more
		// than half an interval into a bucket is nearer the next corner. E.g. with an origin of 0
		// and an interval of 1, x=2.7 gives index 2 with a remainder of 0.7, which bumps it to 3.
		// Other types skip this step.
		if (particlePositionTypeInt == 2000) {
			// パーティクルのポイント位置項目を考慮
			float remainXMin = rangeInput[0]
					- (_lowestOfBuckets.x + indexXMin * _interval);
			float remainYMin = rangeInput[1]
					- (_lowestOfBuckets.y + indexYMin * _interval);
			float remainZMin = rangeInput[2]
					- (_lowestOfBuckets.z + indexZMin * _interval);

			float remainXMax = rangeInput[3]
					- (_lowestOfBuckets.x + indexXMax * _interval);
			float remainYMax = rangeInput[4]
					- (_lowestOfBuckets.y + indexYMax * _interval);
			float remainZMax = rangeInput[5]
					- (_lowestOfBuckets.z + indexZMax * _interval);

			if (remainXMin > _intervalHalf) {
				indexXMin++;
			}
			if (remainYMin > _intervalHalf) {
				indexYMin++;
			}
			if (remainZMin > _intervalHalf) {
				indexZMin++;
			}

			if (remainXMax > _intervalHalf) {
				indexXMax++;
			}
			if (remainYMax > _intervalHalf) {
				indexYMax++;
			}
			if (remainZMax > _intervalHalf) {
				indexZMax++;
			}
		}

		// 範囲外
		if (indexXMin >= _nBucketsX) {
			return false;
		}
		if (indexYMin >= _nBucketsY) {
			return false;
		}
		if (indexZMin >= _nBucketsZ) {
			return false;
		}
		if (indexXMax < 0) {
			return false;
		}
		if (indexYMax < 0) {
			return false;
		}
		if (indexZMax < 0) {
			return false;
		}

		// 範囲内に限定（超えた分を切捨て）
		if (indexXMin < 0) {
			indexXMin = 0;
		}
		if (indexYMin < 0) {
			indexYMin = 0;
		}
		if (indexZMin < 0) {
			indexZMin = 0;
		}
		if (indexXMax >= _nBucketsX) {
			indexXMax = _nBucketsX - 1;
		}
		if (indexYMax >= _nBucketsY) {
			indexYMax = _nBucketsY - 1;
		}
		if (indexZMax >= _nBucketsZ) {
			indexZMax = _nBucketsZ - 1;
		}
		
		rangeOutput[0]=indexXMin;
		rangeOutput[1]=indexYMin;
		rangeOutput[2]=indexZMin;
		rangeOutput[3]=indexXMax;
		rangeOutput[4]=indexYMax;
		rangeOutput[5]=indexZMax;
		
		return true;
	}
}
