package com.tordetec.appsponsorsdk;

/**
 * Build switches of the SDK; debug logging stays off in release builds.
 */
public class BuildConstant {

	public static final boolean isDebugBuild = false;

}
