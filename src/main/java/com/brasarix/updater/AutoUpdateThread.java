/*
 * Checks a server for a newer build of a tool, downloads it and saves it in the working directory,
 * then offers to relaunch from the saved jar. run drives the steps in order: isUpdater fetches and
 * parses the update description into an info, and getXiheJarFormServer downloads the jar only when
 * the server version differs from the current one. autoUpdate then writes the bytes, and
 * reStartXihetool starts the new process. Both file-writing and relaunch resolve names through
 * resolveInBase, so the saved jar and the launched jar are the same file.
 */
package com.brasarix.updater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JOptionPane;

public class AutoUpdateThread extends Thread {
	
	private String version;//当前版本
	private String resourcesUrl;//加载更新包url
	private String updateInfoURL;//加载更新说明服务器地址
	
	public AutoUpdateThread(String version,String resourcesUrl,String updateInfoURL) {
		this.version = version;
		this.resourcesUrl = resourcesUrl;
		this.updateInfoURL = updateInfoURL;
	}

	/**
	 * Holds the five values parsed from the update description; savename and mainclass feed both
	 * saving and relaunching.
	 */
	class info{
		String name;
		String version;
		String filename;
		String savename;
		String mainclass;
	}
	
	/**
	 * 下载后在本地保存文件
	 */

	public void autoUpdate(byte[] buffer,String saveFilename) throws IOException{
		// An empty path made absolute gives the process working directory, which serves as the
		// base folder.
		File dir =new File("");
		String basepath = dir.getAbsolutePath();
		
		String newfilepath = basepath+"/"+saveFilename;
		
		System.out.println("newfilepath:"+newfilepath);
		File newfile = resolveInBase(basepath, saveFilename);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(newfile))) {
			out.write(buffer);
		}
	}

	/**
	 * Resolves a file name against the base folder and requires it to stay inside that folder.
	 */
	private static File resolveInBase(String basepath, String name) throws IOException {
		// Canonical forms remove ".." and symbolic links before comparing. With base /app,
		// "lib/x.jar" gives /app/lib/x.jar and is accepted, while "../x.jar" gives /x.jar and is
		// rejected.
		File base = new File(basepath).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Equality is rejected too, so an empty name or "." cannot make the base folder itself the
		// target.
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 *
	 * @param version Xihe version
	 * @param ins Xihe info
	 * @return newest jarfile, or null if there is none
	 */
	public byte[] getXiheJarFormServer(String version, info ins) throws IOException{

		byte[] buffer = null;
		if(ins==null){
			return null;
		}
		// A matching version returns null, which run treats as nothing to install.
		if(ins.version.equals(version)){
			return null;
		}else{
			URL url = new URL(resourcesUrl+ins.filename);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/java-archive");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();
			int code = conn.getResponseCode();
			// Non-2xx responses leave buffer null, so the caller sees the same result as "no
			// update".
			if (code >= 200 && code< 300) {
				InputStream in = conn.getInputStream();
				int size = conn.getContentLength();
				System.out.println("size:"+size);
				// Without a Content-Length (e.g. chunked) the size is -1, so the whole body is read.
				buffer = size < 0 ? in.readAllBytes() : new byte[size];
				int number = 0;
				int index = 0;
				// A single read may return fewer bytes than asked, so reading repeats until size
				// bytes arrive or the stream ends. When size is -1 the loop never runs because the
				// body was already read whole.
				while((index<size) && ((number = in.read(buffer, index, size - index)) > 0)){
					index += number;
				}
				in.close();
				if (index < size) {
					throw new IOException("Incomplete response: " + index + " of " + size + " bytes");
				}
			}
		}
		return buffer;
	}
	
	
	public info isUpdater() throws IOException{

		byte[] buffer = null;
		URL url = new URL(updateInfoURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", "text/html");
		conn.setRequestProperty("Accept", "text/html");
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.connect();
		int code = conn.getResponseCode();
		if (code >= 200 && code < 300) {
			InputStream in = conn.getInputStream();
			int size = conn.getContentLength();
			// Without a Content-Length (e.g. chunked) the size is -1, so the whole body is read.
			buffer = size < 0 ? in.readAllBytes() : new byte[size];
			int number = 0;
			int index = 0;
			while((index<size) && ((number = in.read(buffer, index, size - index)) > 0)){
				index += number;
			}
			in.close();
			if (index < size) {
				throw new IOException("Incomplete response: " + index + " of " + size + " bytes");
			}
			
			// expected format: "key:name,key:version,key:filename,key:savename,key:mainclass"
			String infos = new String(buffer).trim();
			info ins = new info();
			// Each of the five comma-separated fields must contain a colon. Only the text between
			// the first and second colon is kept, so "version:2" gives "2". Fewer fields fail with
			// an index exception.
			String[] fields = infos.split(",");
			ins.name = fields[0].split(":")[1];
			ins.version = fields[1].split(":")[1];
			ins.filename = fields[2].split(":")[1];
			ins.savename = fields[3].split(":")[1];
			ins.mainclass = fields[4].split(":")[1];
			return ins;
		}else{
			// A non-2xx response yields null, which makes getXiheJarFormServer return null as
			// well.
			return null;
		}
	}
	
	/**
	 *
	 * @param savefileName saved jar file name
	 * @param mainClass jar main class
	 */
	public void reStartXihetool(String savefileName, String mainClass){

		try {
			File dir =new File("");
			String basepath = dir.getAbsolutePath();
			Runtime rt = Runtime.getRuntime();
			File jarFile = resolveInBase(basepath, savefileName);
			// Starts a separate JVM with the saved jar on the classpath and passes the literal
			// argument skipUpdate to the named main class. Failures are only printed.
			rt.exec(new String[] {"java", "-cp", jarFile.getPath(), mainClass, "skipUpdate"});
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	}
	
	@Override
	public void run(){
		String message = null;
		String title = null;
		info ins = null;
		try {
			ins = isUpdater();
			
			byte[] buffer = getXiheJarFormServer(version,ins);
			// A null buffer leaves message null, so no dialog is shown.
			if(buffer==null){
				message = null;
				title = "Error";
			} else{
				autoUpdate(buffer,ins.savename);
				message = "发现新版本，已自动更新。 ";
				title = "Message";
			}
			
		} catch (IOException e) {

		} finally {
			// message is set only after the jar was saved, and an IOException leaves it null, so
			// the relaunch prompt appears only after a successful update.
			if (message != null) {
				int res =
					JOptionPane.showConfirmDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null);
				if (res == JOptionPane.OK_OPTION) {
					this.reStartXihetool(ins.savename, ins.mainclass);
				}
			} 

		}
	}
}
