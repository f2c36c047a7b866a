/*
 * Lists the five server environments, each carrying an int code equal to its declaration position.
 */
package com.alibaba.tcms.env;

public enum TcmsEnvType {
	ONLINE(0), TEST(1), PRE(2), DAILY(3), SANDBOX(4);
	private final int type;

	private TcmsEnvType(int type) {
		this.type = type;
	}

	/**
	 * Maps a stored code back to a constant; for example, 2 gives PRE. Any code outside 0–4 throws
	 * IllegalArgumentException. Because codes match ordinal(), the value EnvManager stores with
	 * envType.ordinal() maps back through this method.
	 */
	public static TcmsEnvType valueOf(int type) {
		TcmsEnvType result;
		switch (type) {
		case 0:
			result = TcmsEnvType.ONLINE;
			break;
		case 1:
			result = TcmsEnvType.TEST;
			break;
		case 2:
			result = TcmsEnvType.PRE;
			break;
		case 3:
			result = TcmsEnvType.DAILY;
			break;
		case 4:
			result = TcmsEnvType.SANDBOX;
			break;
		default:
			throw new IllegalArgumentException("bad TcmsAllEnvType type:" + type);
		}
		return result;
	}

	/**
	 * 获取类型值
	 * 
	 * @return 类型值
	 */
	public int getValue() {
		return type;
	}
}
