/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package jp.veldatix.gssgx;

public final class Manifest {
	/**
	 * 权限定义
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.veldatix.gssgx.permission.C2D_MESSAGE";
	}
}
