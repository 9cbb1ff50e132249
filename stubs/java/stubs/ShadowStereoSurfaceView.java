/*
 * Stands in for a device whose display supports side-by-side stereo: a surface view's holder also
 * implements the vendor's S3DSurfaceHolder and keeps the last type set. Listed in
 * robolectric.properties.
 */
package stubs;

import android.view.S3DSurfaceHolder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowStereoSurfaceView extends ShadowSurfaceView {

	private final StereoHolder holder_ = new StereoHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder_;
	}

	@Override
	public StereoHolder getFakeSurfaceHolder() {
		return holder_;
	}

	public static class StereoHolder extends FakeSurfaceHolder implements S3DSurfaceHolder {
		private int s3dType_ = SURFACE_S3D_TYPE_NONE;

		public void setS3DType(int s3dType) {
			s3dType_ = s3dType;
		}

		public int getS3DType() {
			return s3dType_;
		}
	}
}
