/*
 * Gives the video pipeline a SurfaceTexture backed by the GL texture of a GlTextureRenderer.
 * isReady creates it, and onFrameAvailable tells a weakly held FinishListener that a frame
 * arrived. drawFrame then latches and draws that frame.
 */
package com.tencent.rtmp.video;

import android.graphics.SurfaceTexture;
import android.util.Log;

import com.tencent.rtmp.TXRtmpApi;

import java.lang.ref.WeakReference;

public class SurfaceTextureRenderer implements SurfaceTexture.OnFrameAvailableListener, TextureRenderer.Renderer {
	public static String TAG = SurfaceTextureRenderer.class.getSimpleName();
	private GlTextureRenderer renderer;
	private SurfaceTexture surfaceTexture;
	/**
	 * Weak, so this renderer does not keep the listener alive; once the listener is collected,
	 * frame notices are dropped.
	 */
	WeakReference<TXRtmpApi.FinishListener> callbackRef;

	public SurfaceTextureRenderer(TXRtmpApi.FinishListener listener) {
		callbackRef = new WeakReference<TXRtmpApi.FinishListener>(listener);
		renderer = new GlTextureRenderer();
	}

	@Override
	public final SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	/**
	 * Creates the texture and SurfaceTexture and returns true only on the first call. Once a
	 * SurfaceTexture exists, or after a setup exception, it returns false.
	 */
	@Override
	public final boolean isReady() {
		try {
			if (surfaceTexture != null) {
				return false;
			}

			renderer.setup();
			surfaceTexture = new SurfaceTexture(renderer.getTextureId());
			surfaceTexture.setOnFrameAvailableListener(this);
			Log.w(TAG, "vrender: init surfacetexture:" + surfaceTexture);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only detaches this listener and drops the reference, so the next isReady builds a new
	 * SurfaceTexture.
	 */
	@Override
	public final void release() {
		try {
			Log.w(TAG, "vrender: uninit @surfacetexture=" + surfaceTexture);
			if (surfaceTexture != null) {
				surfaceTexture.setOnFrameAvailableListener(null);
				surfaceTexture = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onFrameAvailable(SurfaceTexture texture) {
		try {
			TXRtmpApi.FinishListener listener = callbackRef.get();
			if (listener != null) {
				listener.onFinished();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void clearLastFrame(boolean force) {
		if (renderer != null) {
			renderer.reset();
		}
	}

	/**
	 * updateTexImage latches the newest frame into the texture before drawing. It needs a prior
	 * isReady and the GL context that owns the texture on the calling thread.
	 */
	@Override
	public final void drawFrame() {
		surfaceTexture.updateTexImage();
		renderer.drawFrame(surfaceTexture);
	}

	@Override
	public final void setUrl(String url) {

	}
}
