/*
 * Loads classes from encrypted .uni resources. Each resource's bytes are RSA-decrypted block by
 * block with the public key of a bundled certificate, defined in the thread's context class loader
 * through reflection, and instantiated with the no-arg constructor. Decrypted bytes are cached per
 * class name in a static map, and a class the loader already holds is loaded rather than defined
 * again.
 */
package yq.unitrust.classloader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 加载自己的类文件
 */
public class UnitrustClassLoader {
	/**
	 * Decrypted class bytes keyed by fully qualified name and shared by every instance, so later
	 * calls for the same name skip reading and decrypting.
	 */
	private static Map<String, byte[]> bytes = new HashMap<String, byte[]>();

	/**
	 * 反射实例化类对象
	 * 
	 * @param className 完全限定名
	 * @return 类
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object unitrustLoadClass(String className) throws Exception {
		byte[] code;
		if (bytes.get(className) == null) {
			code = getInputStream(className);
			bytes.put(className, code);
		} else {
			code = bytes.get(className);
		}
		ClassLoader crrrentLoader = Thread.currentThread()
				.getContextClassLoader();
		Class<?> cls = ClassLoader.class;
		try {
			Class cl = Class.forName("java.lang.ClassLoader", false, Thread
					.currentThread().getContextClassLoader());
			Method loaderMethod = cl.getDeclaredMethod("findLoadedClass",
					new Class[] { String.class });
			loaderMethod.setAccessible(true);
			// defineClass throws for a name the loader has already defined, so a class found by
			// findLoadedClass is fetched with loadClass instead.
			if (loaderMethod.invoke(
					Thread.currentThread().getContextClassLoader(), className) != null) {
				Method method = cl.getDeclaredMethod("loadClass",
						new Class[] { String.class });
				method.setAccessible(true);
				Class clazz = (Class) method.invoke(crrrentLoader, className);
				return clazz.newInstance();
			} else {
				// Defines the decrypted bytes from offset 0 for their full length; a 5000-byte
				// class passes (name, code, 0, 5000).
				Method method = cls.getDeclaredMethod("defineClass",
						new Class[] { String.class, byte[].class, int.class,
								int.class });
				method.setAccessible(true);
				Object[] args = new Object[] { className, code,
						new Integer(0), new Integer(code.length) };
				synchronized (this) {
					Class clazz = (Class) method.invoke(crrrentLoader, args);
					return clazz.newInstance();
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	private synchronized byte[] getInputStream(String className)
			throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
            is = this.getClass().getResourceAsStream("/"+ className.replace(".", "/") + ".uni");
            byte[] buff = new byte[4096];
    		int len = -1;
    		if (baos.toByteArray().length == 0) {
    			while ((len = is.read(buff)) != -1) {
    				baos.write(buff, 0, len);
    			}
    		}
		byte[] encryptByte = baos.toByteArray();
		return decrypt(this.getPublicKey(), encryptByte);
	}

	/**
	 * 解密
	 * 
	 * @param recoveryPubKey
	 *            公钥
	 * @param raw
	 *            已经加密的数据
	 * @return 解密后的Byte[]
	 */
	private byte[] decrypt(PublicKey recoveryPubKey, byte[] raw)
			throws Exception {
		Cipher cipher = Cipher.getInstance("RSA", new BouncyCastleProvider());
		cipher.init(Cipher.DECRYPT_MODE, recoveryPubKey);
		// 获得块尺寸
		int blockSize = cipher.getBlockSize();
		ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
		// Walks raw in cipher-block steps while bytes remain; with a block size of 128 and 384 raw
		// bytes, j runs 0, 1, 2.
		for (int j = 0; 0 < raw.length - j * blockSize; j++) {
			byte[] temp = cipher.doFinal(raw, j * blockSize, blockSize);

			// Each decrypted block has its first byte dropped before it is appended to the output.
			byte[] temp_ = new byte[temp.length - 1];
			for (int i = 0; i < temp_.length; i++) {
				temp_[i] = temp[i + 1];
			}
			bout.write(temp_);
		}
		System.gc();
		return bout.toByteArray();
	}

	/**
	 * 获取验证公钥
	 */
	private PublicKey getPublicKey() {
		try {
			// 从证书中提取公钥
			InputStream fis = this.getClass().getResourceAsStream(
					"/yq/certificate/unitrust.cer");
			X509Certificate cert = X509Certificate.getInstance(fis);
			PublicKey publicKey = cert.getPublicKey();
			return publicKey;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
