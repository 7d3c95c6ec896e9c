/*
 * Loads the signing service settings into static fields from config.properties, preferring the
 * file in the working directory over the classpath copy. init must run before the fields are read.
 */
package yq.unitrust.signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

import yq.unitrust.exception.StampException;
import yq.unitrust.factory.SignFactory;

public class SystemParam {
	public static String url;
	public static String pin;
	public static String sd;

	public static String basePath;
	public static int timeout;

	public static void init() {

		Properties prop = new Properties();
		try {
			File f = new File(System.getProperty("user.dir") + "/config.properties");

			if (f.exists()) {
				try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
					prop.load(reader);
				}
			} else {
				try (InputStreamReader reader = new InputStreamReader(SignFactory.class
						.getClassLoader().getResourceAsStream(
								"config.properties"), "UTF-8")) {
					prop.load(reader);
				}
			}
			url = prop.getProperty("tsa.URL", "");
			pin = prop.getProperty("tsa.PIN", "");
			sd = prop.getProperty("tsa.SD", "");
			basePath = prop.getProperty("tsa.tmp_path", "");
			String t = prop.getProperty("tsa.timeout", "");
			if (StringUtils.isEmpty(t)) {
				// An unset or empty tsa.timeout falls back to 3000.
				timeout = 3000;
			} else {
				timeout = Integer.valueOf(t);
			}
			// Any empty required value ends in the catch, as does a missing file or a non-numeric
			// timeout; the catch nulls the four strings but leaves timeout as already set.
			if ("".equals(url) || "".equals(pin) || "".equals(sd)
					|| "".equals(basePath)) {
				throw new StampException("1", "资源文件读取参数错误");
			}
		} catch (Exception e) {
			url = null;
			pin = null;
			sd = null;
			basePath = null;
			e.printStackTrace();
		}
	}
}
