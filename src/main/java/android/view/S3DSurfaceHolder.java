/*
 * Surface holder that can also mark its surface as plain, side-by-side or top-bottom stereo.
 */
package android.view;

public interface S3DSurfaceHolder extends SurfaceHolder {
	
	public static final int SURFACE_S3D_TYPE_NONE = 0;
	public static final int SURFACE_S3D_TYPE_SS = 1;
	public static final int SURFACE_S3D_TYPE_TB = 2;
	
	public void setS3DType(int s3DtypeIn);
	
}
