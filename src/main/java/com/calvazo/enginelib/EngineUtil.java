package com.calvazo.enginelib;

import android.content.Context;

import java.io.File;

/**
 * Loads the native probe library; a load failure is swallowed, so class initialization never fails
 * because of it.
 */
public class EngineUtil
{
	static 
	{
		try { System.loadLibrary("engineutil"); }
		catch (UnsatisfiedLinkError e) { }
	}
	
	public static native boolean isSimdSupported();
	
	public static String getStockfishLibName() 
	{
		boolean hasSimd = false;
		
		// Any Exception thrown by the probe, or its library not loaded, leaves hasSimd false,
		// which selects the no-SIMD library.
		try { hasSimd = isSimdSupported(); }
		catch (Exception | UnsatisfiedLinkError e) {}
		
		if (hasSimd)
			return "libstockfish.so";
		else
			return "libstockfish_nosimd.so";
	}
	
	public static File getStockfishLibFile(Context ctx)
	{
		return new File(getNativeLibraryDir(ctx), getStockfishLibName()); 
	}

	public static String getNativeLibraryDir(Context ctx)
	{
		return ctx.getApplicationInfo().nativeLibraryDir;
	}
}
