/*
 * Returns Build.CPU_ABI unchanged when it exactly matches one of six known ABI names, otherwise
 * the ARMEABI name.
 */
package app.engine;

import android.os.Build;

/**
 * Returns the CPU ABI of this device, falling back to armeabi for unknown ones.
 *
 */
public class CpuArchitecture {

	private static final char X86[] = {'x', '8', '6'};

	private static final char ARMEABI_V7A[] = {'a', 'r', 'm', 'e', 'a', 'b', 'i', '-', 'v', '7', 'a'};

	private static final char MIPS[] = {'m', 'i', 'p', 's'};

	private static final char X86_64[] = {'x', '8', '6', '_', '6', '4'};

	private static final char ARM64_V8A[] = {'a', 'r', 'm', '6', '4', '-', 'v', '8', 'a'};

	private static final char MIPS64[] = {'m', 'i', 'p', 's', '6', '4'};

	private static final char ARMEABI[] = {'a', 'r', 'm', 'e', 'a', 'b', 'i'};

	public static String getAbi() {
		String CPU_ABI = Build.CPU_ABI;
		// Each char array becomes a String compared case-sensitively; the empty statement keeps
		// CPU_ABI on a match, so any other spelling falls to ARMEABI.
		if (CPU_ABI.equals(new String(X86)) ||
				CPU_ABI.equals(new String(ARMEABI_V7A)) ||
				CPU_ABI.equals(new String(MIPS)) ||
				CPU_ABI.equals(new String(X86_64)) ||
				CPU_ABI.equals(new String(ARM64_V8A)) ||
				CPU_ABI.equals(new String(MIPS64)))
			;
		else
			CPU_ABI = new String(ARMEABI);
		return CPU_ABI;
	}
}
