/*
 * Static helpers for storage directories, the list of downloaded ids, installing and launching
 * apps, and display text. getDir underlies the icon, download and cache directories. It prefers
 * BTWan/<name> on mounted external storage, falls back to the app's internal cache, and creates
 * the directory when absent. The id helpers share one comma-separated string under "downid" in the
 * "config" preferences: addDownId appends, deleteDownId rewrites it without an id, and
 * getDownArrayId with isExists answer membership. The package, intent and MediaStore wrappers
 * report problems through toasts.
 */
package com.example.welcomedemo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FileUtils {
	public static final String ROOT = "BTWan";
	public static final String CACHE = "cache";
	public static final String DOWN = "down";
	public static final String ICON = "icon";
	/**
	 * Holds the "config" preferences; each method that uses it fetches it again first.
	 */
	private static  SharedPreferences sp;
	public static File getIconDir(Context context) {
		return getDir(ICON, context);
	}
	public static String getDownDir(Context context) {
		File dir = getDir(DOWN, context);
		return dir.getPath();
	}
	public static File getCacheDir(Context context) {
		return getDir(CACHE, context);
	}

	/**
	 * Without mounted external storage, "down" maps to <internal cache>/BTWandown, with ROOT and
	 * DOWN joined directly, and any other name maps to <internal cache>/<name>.
	 */
	public static File getDir(String name, Context context) {
		StringBuilder path = new StringBuilder();

		if (isSDAvailable()) {
			path.append(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			path.append(File.separator);
			path.append(ROOT);
			path.append(File.separator);
			path.append(name);
		} else if (name.equals(DOWN) && isSDAvailable() == false) {
			File filesDir = context.getCacheDir();
			path.append(filesDir.getAbsolutePath() + File.separator + ROOT + DOWN);

		} else {
			File filesDir = context.getCacheDir();
			path.append(filesDir.getAbsolutePath());
			path.append(File.separator);
			path.append(name);
		}

		File file = new File(path.toString());
		if (!(file.exists() && file.isDirectory())) {
			// The File is returned whether or not mkdirs succeeds.
			file.mkdirs();
		}
		return file;
	}

	private static boolean isSDAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Hands the APK to the system installer through ACTION_VIEW with the package-archive MIME
	 * type. FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity.
	 */
	public static void installApk(String filePath, Context context) {
		File apkfile = new File(filePath);
		if (!apkfile.exists()) {
			Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
			return;
		} else {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.fromFile(apkfile),
					"application/vnd.android.package-archive");
			context.startActivity(i);
		}

	}

	/**
	 * Returns true only when a regular file existed and was deleted; directories and missing paths
	 * return false. Each outcome shows a toast.
	 */
	public static boolean deleteFile(String filePathName, Context context) {
		boolean flag = false;
		File file = new File(filePathName);
		
		if (file.exists() && file.isFile()) {
			if (file.delete()) {
				Toast.makeText(context, "删除单个文件" + filePathName + "成功！", Toast.LENGTH_SHORT).show();
				return true;
			} else {
				Toast.makeText(context, "删除单个文件" + filePathName + "失败！", Toast.LENGTH_SHORT).show();;
				flag =  false;
			}
		} else {
			Toast.makeText(context, "删除单个文件失败：" + filePathName + "不存在！", Toast.LENGTH_SHORT).show();
			flag =  false;
		}
		return flag;
	}
	  /**
	   * Returns null, not an empty array, when nothing or an empty string is stored; the stored
	   * string "3,7" gives {"3","7"}.
	   */
	  public static String[]	getDownArrayId(Context context) {
			sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			String downid = sp.getString("downid", null);
			if(downid!=null&&downid.length()>0) {
				return downid.split(",");
			}
			return null;
		}
	  public static String getDownStringId(Context context) {
			sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			return sp.getString("downid", null);
		}
	  
	  /**
	   * Appends without a duplicate check. With nothing stored, "5" is saved alone; adding "9"
	   * after that saves "5,9".
	   */
	  public static void addDownId(String id,Context context) {
		  sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		  String downid = sp.getString("downid", null);
		  SharedPreferences.Editor edit = sp.edit();
		  if(downid==null) {
			  edit.putString("downid",id);
		  }else {
			  downid +="," + id;
			  edit.putString("downid",downid);
		  }
		  edit.commit();
	  }
	  /**
	   * Uses exact string equality; a null array returns false.
	   */
	  public static boolean isExists(String[] ids,String id) {
		  boolean flag = false;
		  if(ids!=null) {
			  for (String s : ids) {
				  if(s.equals(id)) {
					  return true;
				  }
					  
			  }
		  }
		  return flag;
	  }
	  /**
	   * Keeps, in order, every entry not equal to currentid, so duplicates of it all go. The i==0
	   * and empty-buffer checks stop a leading comma when the first entries are dropped: removing
	   * "3" from "3,5,7" stores "5,7". With nothing stored, an empty string is written.
	   */
	  public static void deleteDownId(String currentid,Context context) {
		  String[] downArrayId = getDownArrayId(context);
		  StringBuffer sb = new StringBuffer();
		  for (int i = 0; downArrayId != null && i < downArrayId.length; i++) {
			  if(!downArrayId[i].equals(currentid)) {
				  if(i==0) sb.append(downArrayId[i]);
				  else if("".equals(sb.toString())) {
					  sb.append(downArrayId[i]);
				  }else {
					  sb.append("," + downArrayId[i]);
				  }
			  }
			
		}
		  sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		 SharedPreferences.Editor edit = sp.edit();
		 edit.putString("downid", sb.toString());
		 edit.commit();
	  }
	  
	  /**
	   * Counts below 1000 are truncated to an int. Larger counts are divided by the range's power
	   * of ten and rounded to two decimals: 12345 becomes 1.2345, then 123.45 after dividing by
	   * 0.01, then 123 after rounding, then 1.23 after multiplying by 0.01. That value gets the
	   * ten-thousand suffix. NaN matches no branch and returns null.
	   */
	  public static String DownloadNumAdd(double DownloadNum) {
			String str = null;
			float f =(float)DownloadNum;
			if(DownloadNum<1000.0) {
				str = "下载:"+(int)f+"次";
			}else if(DownloadNum>=1000.0&&DownloadNum<10000.0) {
				f = (float) (Math.round((float) (DownloadNum/1000.0)/0.01)*0.01);
				str = "下载:"+f+"千次";
			}else if(DownloadNum>=10000.0&&DownloadNum<1000000.0) {
				f =(float) (Math.round((float) (DownloadNum/10000.0)/0.01)*0.01);
				str = "下载:"+f+"万次";
			}else if(DownloadNum>=1000000.0&&DownloadNum<10000000.0) {
				f = (float) (Math.round((float) (DownloadNum/1000000.0)/0.01)*0.01);
				str = "下载:"+f+"百万次";
			}else if(DownloadNum>=10000000.0&&DownloadNum<100000000.0){
				f = (float) (Math.round((float) (DownloadNum/10000000.0)/0.01)*0.01);
				str = "下载:"+f+"千万次";
			}else if(DownloadNum>=100000000.0) {
				f = (float) (Math.round((float) (DownloadNum/100000000.0)/0.01)*0.01);
				str = "下载:"+f+"亿次";
			}
			return str;
		}
	  /**
	   * True only when a non-system installed package has exactly this package name; system
	   * packages are skipped and never match.
	   */
	  public static boolean isOpen(Context mContext,String appname) {
		  	boolean flag = false;
			PackageManager pm = mContext.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			for (PackageInfo p : packages) {
				int flags = p.applicationInfo.flags;
				// skip system apps
				if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					continue;
				}
				String name = p.packageName;
				if (name.equals(appname)) {
					return true;
				}
			}
			return flag;
		}
	  /**
	   * getLaunchIntentForPackage gives null when the package is not installed or has no launcher
	   * activity, and a toast is shown then.
	   */
	  public static void startApplication(Context mContext,String packgeName) {
			PackageManager pm = mContext.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(packgeName);
			System.out.println(packgeName);
			if (intent != null) {
				mContext.startActivity(intent);
			} else {
				Toast.makeText(mContext, "文件损坏,打开程序失败", Toast.LENGTH_SHORT).show();
			}
		}
		public static String getAppPackgeName(Context context, String apkFilepath) {
			PackageInfo pkgInfo = getPackageInfo(context, apkFilepath);
			return pkgInfo == null ? null : pkgInfo.packageName;
	    }
		/**
		 * Reads package metadata directly from an APK file without installing it; returns null
		 * when the archive cannot be parsed.
		 */
		public static PackageInfo getPackageInfo(Context context, String apkFilepath) {
			PackageManager pm = context.getPackageManager();
			PackageInfo pkgInfo = null;
			try {
				pkgInfo = pm.getPackageArchiveInfo(apkFilepath,
						PackageManager.GET_ACTIVITIES
								| PackageManager.GET_SERVICES);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return pkgInfo;
		}
		/**
		 * Saves the bitmap as a quality-100 JPEG named by the current millisecond into the icon
		 * directory. It then inserts the image into MediaStore and broadcasts a media scan of the
		 * file. I/O errors are printed and the later steps still run.
		 */
		public static void saveImageToGallery(Context context,Bitmap bmp) {

			
			String fileName = System.currentTimeMillis() + ".jpg";
			File file = new File(FileUtils.getIconDir(context), fileName);
		

			try {
				FileOutputStream fos = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				MediaStore.Images.Media.insertImage(context.getContentResolver(),
						file.getAbsolutePath(), fileName, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
							+ file.getPath())));
		}


}
