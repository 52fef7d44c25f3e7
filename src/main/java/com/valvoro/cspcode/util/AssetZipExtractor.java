/*
 * Unpacks a zip archive bundled in the app's assets into a target directory, reading entries in
 * stream order and recreating each directory and file beneath it. Every directory and file it
 * creates is made readable, writable and executable for all users.
 */
package com.valvoro.cspcode.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetZipExtractor {
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void extractZip(Context context, String zipName, String targetDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(context.getAssets().open(zipName));
		ZipEntry ze=null;
		while ((ze=zis.getNextEntry())!=null) {
			String f=ze.getName();
			if (ze.isDirectory()) {
				// Zip directory entry names end in a slash, so dropping the last character leaves
				// the plain path for mkdirs.
				f=f.substring(0,f.length()-1);
				File file=new File(targetDir+File.separator+f);
				file.mkdirs();
				file.setReadable(true,false);
				file.setExecutable(true,false);
				file.setWritable(true,false);
			} else {
				File file =new File(targetDir+File.separator+f);
				if(!file.exists()){
					Log.e("ZIP","Create the file:"+targetDir+File.separator+f);
					// A file entry can come before its directory entry, so parent directories are
					// created here as well.
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				file.setReadable(true,false);
				file.setExecutable(true,false);
				file.setWritable(true,false);
				FileOutputStream fo=new FileOutputStream(file);
				int count;
				byte[] buffer=new byte[1024];
				// read returns -1 at the end of the current entry, not the whole archive, so each
				// file receives only its own bytes.
				while ((count=zis.read(buffer))!=-1) {
					fo.write(buffer,0,count);
					fo.flush();
				}
				fo.close();
			}
		}
		zis.close();
	}
}
