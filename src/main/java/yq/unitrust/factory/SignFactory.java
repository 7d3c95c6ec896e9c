/*
 * Creates signing clients and, in build, maps a short service name to an implementation class. It
 * first loads that class through UnitrustClassLoader and falls back to the ordinary class loader
 * when that yields nothing.
 */
package yq.unitrust.factory;

import yq.unitrust.classloader.UnitrustClassLoader;
import yq.unitrust.signature.YiQianClient;
import yq.unitrust.signature.YiQianClientPlus;

public class SignFactory {

	/**
	 * 云签章客户端
	 */
	public static YiQianClient getYiQianClient() throws Exception {
		return new YiQianClient();
	}

	/**
	 * Passes the service url, pin, sd and basePath straight to the YiQianClient constructor.
	 */
	public static YiQianClient getYiQianClient(String url, String pin,
			String sd, String basePath) throws Exception {
		return new YiQianClient(url, pin, sd, basePath);
	}

	// 云用户签名客户端
	public static YiQianClientPlus getYiQianClientPlus() throws Exception {
		return new YiQianClientPlus();
	}

	/**
	 * Unrecognized names return null; any exception from the decrypting loader is ignored so the
	 * plain Class.forName path can run.
	 */
	public static Object build(String className) {
		UnitrustClassLoader ucl = new UnitrustClassLoader();
		Object obj = null;
		try {
			if ("WordPosition".equals(className)) {
				obj = ucl.unitrustLoadClass("yq.unitrust.signature.impl.WordPositionImpl");
			} else if ("ValidateSign".equals(className)) {
				obj = ucl.unitrustLoadClass("yq.unitrust.signature.impl.ValidateSignImpl");
			} else if ("ValidateLicence".equals(className)) {
				obj = ucl.unitrustLoadClass("yq.unitrust.signature.impl.ValidateLicenceImpl");
			} else if ("UnitrustSign".equals(className)) {
				obj = ucl.unitrustLoadClass("yq.unitrust.signature.impl.UnitrustSignImpl");
			}
		} catch (Exception e) {
		}
		// Also reached when the decrypting loader returned null; a failure here is only printed,
		// so the caller still gets null.
		if (obj == null) {
			try {
				if ("WordPosition".equals(className)) {
					obj = Class.forName(
							"yq.unitrust.signature.impl.WordPositionImpl")
							.newInstance();
				} else if ("ValidateSign".equals(className)) {
					obj = Class.forName(
							"yq.unitrust.signature.impl.ValidateSignImpl")
							.newInstance();
				} else if ("ValidateLicence".equals(className)) {
					obj = Class.forName(
							"yq.unitrust.signature.impl.ValidateLicenceImpl")
							.newInstance();
				} else if ("UnitrustSign".equals(className)) {
					obj = Class.forName(
							"yq.unitrust.signature.impl.UnitrustSignImpl")
							.newInstance();
				}
			} catch (Exception el) {
				el.printStackTrace();
			}
		}
		return obj;
	}
}
