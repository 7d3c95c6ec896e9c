package yq.unitrust.signature;

/**
 * 签章类型
 */
public enum SignTypes {
	NORMAL, // 证书签名(无图)
	SIGN, // 透明盖章
	/**
	 * Drawn like SIGN: the image is multiplied onto the page, not made opaque.
	 */
	LUC, // 透明盖章
	SIGN_FG, // 不透明盖章
	QFZ // 骑缝章
}
