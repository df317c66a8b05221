/*
 * Builds a GlFilter input chosen by an integer type: 0, 1 and 2 each give one implementation, and
 * any other value throws RuntimeException. create is static, so it can be called without the
 * singleton from getInstance.
 */
package com.tencent.rtmp.video;

public class VideoDecoderFactory
{
	public static final String TAG = VideoDecoderFactory.class.getSimpleName();
	
	private static VideoDecoderFactory INSTANCE = new VideoDecoderFactory();
	
	private VideoDecoderFactory(){
		
	}
	
	public static VideoDecoderFactory getInstance(){
		return INSTANCE;
	}
	
	public static GlFilter create(int type, GlFilter.InputParams params)
	{
		GlFilter decoder = null;
		switch(type)
		{
			case 0:
				decoder = new HwEncoderCameraInput();
				break;
			case 1:
				decoder = new SurfaceCaptureInput();
				break;
			case 2:
				decoder = new RawBufferInput();
				break;
			default:
				throw new RuntimeException("No such input!");
		}

		// A filter whose init fails is destroyed and null is returned, so callers must check for
		// null.
		if (!decoder.init(params))
		{
			decoder.destroy();
			decoder = null;
		}
		return decoder;
	}
}
