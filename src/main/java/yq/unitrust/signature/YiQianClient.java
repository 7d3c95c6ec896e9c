package yq.unitrust.signature;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import yq.unitrust.exception.StampException;
import yq.unitrust.factory.SignFactory;
import yq.unitrust.signature.impl.CreateImgName;
import yq.unitrust.signature.impl.ValidateSignImpl;

/**
 * @功能说明 签屏工具
 * 
 */
public class YiQianClient {
	private String tmpPath;//临时存图片文件夹UUID
	private InputStream pdf = null;//pdf流
	private List<SignInfo> si = new ArrayList<SignInfo>();//签章签名信息
	
	public String getTmpPath() {
		return tmpPath;
	}

	/**
	 * 
	 * @param tmpPath 设置临时路径 重复使用一个实例时，需要手动设置，防止文件重叠
	 */
	public void setTmpPath(String tmpPath) {
		try {
			// The previous folder is deleted before switching, so files written under the old path
			// are lost; an IOException here is only printed and the switch still happens.
			FileUtils.deleteDirectory(new File(SystemParam.basePath+"/"+this.tmpPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.tmpPath = tmpPath;
		// The folder must exist before preSign overloads draw stamp images into it.
		File path = new File(SystemParam.basePath+"/"+tmpPath+"/");
		path.mkdirs();
	}

	
	/**
	 * 
	 * 初始化变量
	 */
	public YiQianClient(){
		SystemParam.init();
		// A random name without dashes keeps concurrent instances from writing into the same
		// temporary folder.
		tmpPath = UUID.randomUUID().toString().replaceAll("-", "");
		File path = new File(SystemParam.basePath+"/"+tmpPath+"/");
		path.mkdirs();
	}
	
	/**
	 * 
	 * @param url AC提供的服务地址
	 * @param pin 用户id
	 * @param sd  主题id
	 * @param basePath 临时文件的地址
	 */
	public YiQianClient(String url,String pin,String sd,String basePath){
		// These values are static, so constructing one client changes url, pin, sd and basePath
		// for every other instance.
		SystemParam.url=url;
		SystemParam.pin=pin;
		SystemParam.sd=sd;
		SystemParam.basePath=basePath;
		tmpPath = UUID.randomUUID().toString().replaceAll("-", "");
		File path = new File(SystemParam.basePath+"/"+tmpPath+"/");
		path.mkdirs();
	}


	/**
	 * 设置PDF路径做盖章签名(文件路径)
	 * 
	 * @param pdf PDF路径
	 * @throws StampException
	 */
	public void setPdf(String pdf) throws StampException{
		try {
			// The stream opened here is only closed by execute, so it stays open until then.
			this.pdf = new FileInputStream(pdf);
		} catch (FileNotFoundException e) {
			throw new StampException("2", "找不到指定的PDF文件");
		}
	}
	/**
	 * 设置PDF输入流做盖章签名
	 * 
	 * @param pdf
	 * @throws StampException
	 */
	public void setPdf(InputStream pdf) throws StampException{
		this.pdf = pdf;
	}
	
	/**
	 * 准备给个人盖章/签名
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard) throws StampException{
		// This entry has no image, keyword or position; it is queued with those left as SignInfo
		// sets them.
		SignInfo s = new SignInfo(name, email, idcard);
		si.add(s);
	}
	
	/**
	 * 关键字签章
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param width 印章宽度
	 * @param height 印章高度
	 * @param keyword 关键字
	 * @param allKeyword 全部关键字位置盖章
	 * @param type 签章类型
	 */
	public void preSign(String name,String email,String idcard,Integer width,Integer height,String keyword,Boolean allKeyword,SignTypes type){
		File img = CreateImgName.drawTranslucentStringPic(tmpPath, name);
		SignInfo s = new SignInfo(name, email, idcard, img, keyword,type);
		s.setAllKeyword(allKeyword);
		s.setWH(width, height);
		si.add(s);
	}
	

	
	/**
	 * 关键字签章 印章根据印章文字生成
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param keyword 关键字
	 * @param allKeyword 全部关键字位置盖章
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,String keyword,Boolean allKeyword,SignTypes type) throws StampException{
		File img = CreateImgName.drawTranslucentStringPic(tmpPath, name);
		SignInfo s = new SignInfo(name, email, idcard, img, keyword,type);
		s.setAllKeyword(allKeyword);
		// The width grows with the text: a 3-character name gives a 300 by 100 stamp.
		s.setWH(name.length()*100, 100);
		si.add(s);
	}
	
	/**
	 * 关键字签章
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param width 印章宽度
	 * @param height 印章高度
	 * @param img 自定义的印章 
	 * @param keyword 关键字
	 * @param allKeyword 全部关键字位置盖章
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,Integer width,Integer height,InputStream img,String keyword,Boolean allKeyword,SignTypes type) throws StampException{
		SignInfo s = new SignInfo(name, email, idcard, img, keyword,type);
		s.setAllKeyword(allKeyword);
		s.setWH(width, height);
		si.add(s);
	}
	
	/**
	 * 关键字签章
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param img 自定义的印章 
	 * @param keyword 关键字
	 * @param allKeyword 全部关键字位置盖章
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,InputStream img,String keyword,Boolean allKeyword,SignTypes type) throws StampException{
		SignInfo s = new SignInfo(name, email, idcard, img, keyword,type);
		s.setAllKeyword(allKeyword);
		// A custom image without a size is drawn at 200 by 200.
		s.setWH(200, 200);
		si.add(s);
	}
	
	/**
	 * 关键字签章
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param width 印章宽度
	 * @param height 印章高度
	 * @param img 自定义的印章 
	 * @param keyword 关键字
	 * @param allKeyword 全部关键字位置盖章
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,Integer width,Integer height,String img,String keyword,Boolean allKeyword,SignTypes type) throws StampException{
		SignInfo s = new SignInfo(name, email, idcard, img, keyword,type);
		s.setAllKeyword(allKeyword);
		s.setWH(width, height);
		si.add(s);
	}
	
	/**
	 * 关键字签章
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param img 自定义的印章 
	 * @param keyword 关键字
	 * @param allKeyword 全部关键字位置盖章
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,String img,String keyword,Boolean allKeyword,SignTypes type) throws StampException{
		SignInfo s = new SignInfo(name, email, idcard, img, keyword,type);
		s.setAllKeyword(allKeyword);
		s.setWH(200, 200);
		si.add(s);
	}

	/**
	 * 准备给个人盖章/签名
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param x 坐标x(印章中心)
	 * @param y 坐标y(印章中心)
	 * @param page 页数
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,Integer x,Integer y,Integer page,SignTypes type) throws StampException{
		File img = CreateImgName.drawTranslucentStringPic(tmpPath, name);
		int high = 100;
		// The box is centred on x,y: for a 4-character name at (300, 500) it spans x 100..500 and
		// y 450..550.
		int length = 100*name.length();
		
		SignInfo s = new SignInfo(name, email, idcard, x-length/2, y-(high/2), x+(length/2), y+(high/2),page, img,type);
		si.add(s);
	}

	/**
	 * 使用pdf坐标系 坐标图片准备
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param x 坐标x
	 * @param y 坐标y
	 * @param page 页数
	 * @param img 默认图章
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,Integer x,Integer y,Integer page,String img,SignTypes type) throws StampException{
		SignInfo s = new SignInfo(name, email, idcard,x,y,page, img,type);
		si.add(s);

	}
	
	/**
	 * 使用pdf坐标系 坐标图片准备
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param x 坐标x
	 * @param y 坐标y
	 * @param page 页数
	 * @param img 默认图章
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,Integer x,Integer y,Integer page,InputStream img,SignTypes type) throws StampException{
		SignInfo s = new SignInfo(name, email, idcard,x,y,page, img,type);
		si.add(s);
	}
	

	/**
	 * 准备给个人盖章/签名
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param x 坐标x
	 * @param y 坐标y
	 * @param x2 坐标x2
	 * @param y2 坐标y2
	 * @param page
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,Integer x,Integer y,Integer x2,Integer y2,Integer page,SignTypes type) throws StampException{
		File img = CreateImgName.drawTranslucentStringPic(tmpPath, name);
		SignInfo s = new SignInfo(name, email, idcard, x, y, x2,y2,page, img,type);
		si.add(s);
	}
	
	
	/**
	 * 准备给个人盖章/签名
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param x 坐标x
	 * @param y 坐标y
	 * @param x2 坐标x2
	 * @param y2 坐标y2
	 * @param page
	 * @param img 默认图章
	 * @param type 签章类型
	 * @throws StampException
	 */

	public void preSign(String name,String email,String idcard,Integer x,Integer y,Integer x2,Integer y2,Integer page,InputStream img,SignTypes type) throws StampException{
		SignInfo s = new SignInfo(name, email, idcard, x, y, x2,y2,page, img,type);
		si.add(s);
	}
	

	/**
	 * 准备给个人盖章/签名
	 * @param name 印章文字
	 * @param email 邮箱(AC使用的用户名-主键)
	 * @param idcard 身份证号码/统一社会信用代码
	 * @param x 坐标x
	 * @param y 坐标y
	 * @param x2 坐标x2
	 * @param y2 坐标y2
	 * @param page
	 * @param img 默认图章
	 * @param type 签章类型
	 * @throws StampException
	 */
	public void preSign(String name,String email,String idcard,Integer x,Integer y,Integer x2,Integer y2,Integer page,String img,SignTypes type) throws StampException{
		SignInfo s = new SignInfo(name, email, idcard, x, y, x2,y2,page, img,type);
		si.add(s);
	}
	
	/**
	 * 准备好数据后调用该方法进行执行
	 * @return 签名/盖章后的pdf文件
	 * @throws StampException
	 */
	public byte[] execute() throws StampException,Exception{
		try{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			
			// Each queued SignInfo is applied in turn to the output of the previous one, so a
			// later stamp is signed over the earlier ones and the list order is the stamping
			// order.
			for (int i = 0; i < si.size(); i++) {
				// Only the first pass can see a null pdf; after it, pdf is always reset to the
				// bytes of the file just produced.
				if(pdf == null){
					throw new StampException("2", "找不到指定的PDF文件");
				}
				
				// The result is written to a temporary file first, then read back fully into
				// memory so that file can be deleted before the next pass.
				String tmp = execute(si.get(i));
				pdf.close();
				
				File tmpFile = new File(tmp);
				pdf = new FileInputStream(tmpFile);
				
				// A fresh buffer per pass keeps only the newest document; if si is empty the loop
				// never runs and an empty array is returned.
				output = new ByteArrayOutputStream();
				
				int n = 0;
				while (-1 != (n = pdf.read(buffer))) {
					output.write(buffer, 0, n);
				}
				output.flush();
				pdf.close();
				// Rewrapping the bytes as the next input lets the following SignInfo stamp the
				// already signed document.
				pdf = new ByteArrayInputStream(output.toByteArray());
				tmpFile.delete();
			}
			
			// Clearing the queue lets the same instance be reused with a new pdf, but the
			// temporary folder is removed in finally, so a reused instance needs setTmpPath before
			// more image-based preSign calls.
			si.clear();
			return output.toByteArray();
			
		}finally{
			// Runs on success and on failure; only files directly inside the folder are
			// deleted, so the folder itself is removed only when it holds no subfolders.
			File file = new File(SystemParam.basePath+"/"+tmpPath+"/");
			if(file.isDirectory()){
				File[] children = file.listFiles();
				for (File child : children) {
					child.delete();
				}
			}
			file.delete();
			
		}
		
		
		
	}
	
	/**
	 * 盖章底层方法
	 * @param s 盖章/签名需要的信息
	 * @return 盖章/签名后的pdf文件
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 * @throws Exception
	 */
	private String execute(SignInfo s) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, Exception{
		String uuid = UUID.randomUUID().toString();
		long start = System.currentTimeMillis();
		// The file name comes from the current millisecond, so two passes in the same millisecond
		// would write to the same path.
		String tmp = SystemParam.basePath + "/" + tmpPath + "/"+System.currentTimeMillis()+".pdf";
		OutputStream output = new FileOutputStream(tmp);
		// Without both a user number and a username the bare pin is used as the certificate owner
		// id; with both it becomes pin_username:number.
		String userId = SystemParam.pin;
		if ((!StringUtils.isEmpty(s.getUserNumber()))
				&& (!StringUtils.isEmpty(s.getUsername()))) {
			userId = SystemParam.pin + "_" + s.getUsername() + ":" + s.getUserNumber();
		}

		UnitrustSign us = (UnitrustSign) SignFactory.build("UnitrustSign");
		us.setSd(SystemParam.sd);// 证书主题
		us.setPin(userId);// 证书拥有者id
		// A new random serial is used for every pass, since the serial must not repeat.
		us.setCode(uuid);// 流水号唯一不能重复
		long time = System.currentTimeMillis();
		us.getCAcert(SystemParam.url, s.getEmail());
		System.out.println(uuid + ":调用接口申请证书,用时:" + (System.currentTimeMillis()-time));
		us.initCAcertKey(SystemParam.sd);
		
		
		switch(s.getStampType()){
			case NORMAL:{//正常盖章
				us.CAcertSign(pdf, output,s.getSignPosition());
				break;
			}
			case SIGN:
			case LUC: {//透明盖章
				// No keyword means the stamp goes at the fixed position held in SignInfo.
				if( StringUtils.isEmpty(s.getKeyword())){
					us.stampSignSetAlpha(pdf, output, s.getStamp(),s.getSignPosition());//直接盖图
				}else if( s.getAllKeyword()){
					// This branch writes by path to tmp instead of through output, which is
					// closed unused after the switch.
					us.stampSignByAllKeyword(pdf, tmp,s.getStamp(), false,
							s.getWidth(), s.getHeight(), s.getKeyword());
				}else {
					us.stampSignByKeywordSetAlpha(pdf, output, s);
				}
				break;
			}
			case SIGN_FG:{//正常盖章
				if(StringUtils.isEmpty(s.getKeyword())){
					us.stampSign(pdf, output, s.getStamp(),s.getSignPosition());//直接盖图
				}else if( s.getAllKeyword()){
					// Same as the transparent case, except the flag passed is true instead of
					// false.
					us.stampSignByAllKeyword(pdf, tmp,s.getStamp(), true,
							s.getWidth(), s.getHeight(), s.getKeyword());
				}else {
					us.stampSignByKeyword(pdf, output, s);
				}
				break;
			}
			case QFZ:{//骑缝章
				us.qifengzhang(pdf, output, s.getStamp());
				break;
			}
		}
		
		
		output.close();
		System.out.println(uuid + ":结束盖章,总用时:" + (System.currentTimeMillis()-start));
		return tmp;
	}
	
	
	/**
	 * 
	 * @功能描述 pdf整页铺满水印(pdf坐标)
	 * @param srcPath
	 *            原文件路径
	 * @param buildPath
	 *            目标文件路径
	 * @param imgPath
	 *            水印图片
	 * @param x
	 *            水印坐标(pdf坐标系)
	 * @param y
	 *            水印坐标(pdf坐标系)
	 * @throws Exception
	 * @throws StampException
	 */
	public  void watermarkAllPage(String srcPath, String buildPath,
			String imgPath, int x, int y) throws StampException, Exception {
		UnitrustSign us = (UnitrustSign) SignFactory.build("UnitrustSign");
		us.watermarkAllPage(srcPath, buildPath, imgPath, x, y);
	}

	/**
	 * @功能描述 pdf整页铺满水印(pdf坐标)
	 * @param input
	 *            输入流
	 * @param output
	 *            输出流
	 * @param img
	 *            水印图片
	 * @param x
	 *            水印坐标(pdf坐标系)
	 * @param y
	 *            水印坐标(pdf坐标系)
	 * @throws Exception
	 * @throws StampException
	 */
	public void watermarkAllPage(InputStream input, OutputStream output,
			InputStream img, int x, int y) throws StampException,
			Exception {
		UnitrustSign us = (UnitrustSign) SignFactory.build("UnitrustSign");
		us.watermarkAllPage(input, output, img, x, y);
	}



	/**
	 * @param length 铺满之后 每张图片所占的宽度(pdf坐标)
	 * @param width 铺满之后 每张图片所占的高度(pdf坐标)
	 */
	public void watermarkAllPage(String srcPath, String buildPath,
			String imgPath, int x, int y, float length, float width) throws StampException, Exception {
		UnitrustSign us = (UnitrustSign)SignFactory.build("UnitrustSign");
		us.watermarkAllPage(srcPath, buildPath, imgPath, x, y, length, width);
	}

	/**
	 * 
	 * @功能描述 pdf整页铺满水印(pdf坐标)
	 * @param input
	 *            输入流
	 * @param output
	 *            输出流
	 * @param img
	 *            水印图片
	 * @param length 铺满之后 每张图片所占的宽度(pdf坐标)
	 * @param width 铺满之后 每张图片所占的高度(pdf坐标)
	 * @throws StampException
	 */
	public void watermarkAllPage(InputStream input, OutputStream output,
			InputStream img, int x, int y, float length, float width)
			throws StampException, Exception {
		UnitrustSign us = (UnitrustSign) SignFactory.build("UnitrustSign");
		us.watermarkAllPage(input, output, img, x, y, length, width);
	
	}
	
	/**
	 * @功能描述	签名鉴定
	 * @param pdf pdf文件
	 * @return 签名鉴定结果
	 * @throws IOException
	 */
	public String validateSignatures(InputStream pdf) throws IOException{
		ValidateSign vs = new ValidateSignImpl();
		JSONArray signs = vs.validateSignatures(pdf);
		for (Object object : signs) {
			JSONObject json = (JSONObject) object;
			// The first failing signature decides the result; all must pass for the success
			// message.
			if(json.getBoolean("signatureCovers")){ //是否影响之前签章
				if(json.getBoolean("timestampValid")){// 是否包含时间戳
					if(!json.getBoolean("signValid")){//是否过期
						return "error:签名时数字证书已过期";
					}else if(!json.getBoolean("signModifyFail")){//篡改检测
						return "error:不是联合信任颁发的时间戳";
					}
				}else{
					return "error:签名数据不包含时间戳";
				}
			}else if(!json.getBoolean("signValid")&&(!json.getBoolean("timestampValid")||StringUtils.isEmpty(json.getString("signCertSubjectDN"))||StringUtils.isEmpty(json.getString("signCertIssuerDN")))){//签名是否有效
				return "error:签名无效";
			}else if(!json.getBoolean("signModifyFail")){//篡改检测
				return "error:不是联合信任颁发的时间戳";
			}
		}
		return "签名验证通过";		
	}

	public void saveFile(String path,byte[] file) throws IOException{
		OutputStream os = null;
		BufferedOutputStream bos = null;
		try {
			os = new FileOutputStream(path);
			bos = new BufferedOutputStream(os);
			bos.write(file);
			// the underlying stream is closed before the buffer, so flush here
			bos.flush();
		}finally {
			if (os!=null) {
				try {
					// The buffered stream is flushed above, so closing the underlying stream first
					// loses no data.
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bos!=null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
