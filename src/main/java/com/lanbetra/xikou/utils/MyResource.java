/*
 * Helpers for files on external storage and for image resources. The two createFile overloads
 * build paths under getPhoneRootPath and report their outcome as status strings rather than
 * exceptions. writeFileData writes text under that root, while readFileContent reads lines from a
 * path used as given. getResourse looks up a drawable id by field name, and the getBitmapResourse
 * overloads decode images downsampled by calculateInSampleSize.
 */
package com.lanbetra.xikou.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.lanbetra.xikou.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MyResource {
/**
 * 创建指定文件夹
 * @param parent
 * @param child
 * @return
 */
	public static String createFile( String parent,String child){
	    // Returns "success" once root/parent/child exists and a prompt string when parent or child
	    // is empty. It returns "error1" when storage is not mounted, a mkdir fails or an exception
	    // is swallowed. parent and child must be non-null.
	    String filetPath = "error1";
	    if (parent.equals("")) {
	        filetPath = "请输入一级目录名称";
	        return filetPath;
	    } else if (child.equals("")) {
	        filetPath = "请输入二级目录名称";
	        return filetPath;
	    }
		try  
        {  
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  
            {  
                File mfile = new File(getPhoneRootPath().concat("/").concat(parent.trim())); 
                if(mfile.exists())  
                {  
                	// mkdir creates a single level, so a child of "a/b" works only if
                	// root/parent/a already exists.
                	mfile =new File(getPhoneRootPath().concat("/"+parent+"/").concat(child.trim())); 
                	 if (mfile.exists()) {
                         filetPath = "success";
                         return filetPath;
                     }
                     else if(mfile.mkdir()) { 
                         filetPath = "success";
                         return filetPath;
                     } 
                }  
                else  
                {  
                	// Likewise, parent must sit one level below the storage root, or its own
                	// parent must already exist.
                	if (mfile.mkdir()) {
                		mfile =new File(getPhoneRootPath().concat("/"+parent+"/").concat(child.trim())); 
                		if (mfile.exists()) {
                			filetPath = "success";
                			return filetPath;
                		}
                		else if (mfile.mkdir()) { 
                            filetPath = "success";
                            return filetPath;
                        } 
                         
                     } 
                }  
            }  
        }  
        catch(Exception e)  
        {  
             
        }  
	    return filetPath;
	    
	}
/**
 * 创建指定文件
 * @param path
 * @return
 */
	public static String createFile(String path){
		// path is relative to the storage root and must contain "/": "app/logs/a.txt" gives folder
		// "app/logs" and file "a.txt". A path without "/" makes substring throw and yields "sys
		// error". "error2" means createNewFile returned false, and "error1" means storage is not
		// mounted or mkdirs failed.
		String filetPath = "error1";
		try{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  
             {
		     String flodername=path.trim().substring(0, path.lastIndexOf('/'));
		     String filename=path.trim().substring(path.lastIndexOf('/')+1,path.length());
             File mfile = new File(getPhoneRootPath().concat("/").concat(path.trim())); 
               // An existing path counts as success even when it is a directory.
               if(mfile.exists())  
               {  
            	   filetPath = "success";
            	   return  filetPath;
               }  
               else  
               {  
            	   flodername= getPhoneRootPath().concat("/").concat(flodername.trim());
            	   Log.i("msg_fileList",flodername);
            	    mfile =new File(flodername); 
                  if(mfile.exists())  
                  {  
                     mfile = new File(flodername.concat("/").concat(filename.trim())); 
                     if (mfile.exists()) {
                   	  filetPath = "success";
                   	  return  filetPath;
                      	} 
                    if (mfile.createNewFile()) { 
                    	filetPath = "success";
                    	return  filetPath;
                    } 
                    else {
                    	filetPath = "error2";
                    	return  filetPath;
					}

                  }  
                  else  
                  {  
                	  // mkdirs creates every missing level, unlike the mkdir calls in the other
                	  // overload.
                	  if (mfile.mkdirs()) {
                		  mfile = new File(flodername.concat("/").concat(filename.trim())); 
                		  if(mfile.exists()){
                			  filetPath = "success";
                         	  return  filetPath;
                		  }
                		else if (mfile.createNewFile()) {
                			  filetPath = "success";
                           	  return  filetPath;
						}
                		else {
                			filetPath = "error2";
                        	return  filetPath;
						}
					}
                    } 
           }  
		}
		}catch (Exception e) {
			filetPath="sys error";
		}
		return filetPath;

}
/**
 * 取得资源ID
 * @param resbody
 * @return
 */
public static int getResourse( String resbody) {
		// -1 is returned when no R.drawable field has this name or its value cannot be read.
		int resID = -1;
		try {
			Class<?> c = R.drawable.class;
			Field field = c.getDeclaredField(resbody);
			Object ob = field.get(null);
			// Field.get boxes the int field value, which is then parsed back from its text.
			resID =Integer.valueOf(ob.toString());
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return resID;
	}
/**
 * 取得图像文件的bitmap
 * @param fileName 文件路径
 * @param reqWidth
 * @param reqHeight
 * @return
 */
 public static Bitmap getBitmapResourse(String fileName,int reqWidth, int reqHeight) {
   Bitmap bitmap = null;
	 try {
		 final BitmapFactory.Options options = new BitmapFactory.Options();
		  // The first pass reads only outWidth and outHeight without allocating pixels, so the
		  // sample size can be chosen before the real decode.
		  options.inJustDecodeBounds = true;
		  // 依据目标大小设置比例
		  BitmapFactory.decodeFile(fileName, options);
		  options.inSampleSize = calculateInSampleSize(options, reqWidth,
		    reqHeight);
		  options.inJustDecodeBounds = false;
		  // Any exception leaves bitmap null, so callers must handle a null result.
		  bitmap = BitmapFactory.decodeFile(fileName, options);
	} catch (Exception e){
		
	}
  return bitmap;
 }
/**
 * 取得资源图像的bitmap
 * @param res
 * @param resId
 * @param reqWidth
 * @param reqHeight
 * @return
 */
 public static Bitmap getBitmapResourse(Resources res, int resId,
   int reqWidth, int reqHeight) {
  Bitmap bitmap = null;
 try {
	 final BitmapFactory.Options options = new BitmapFactory.Options();
	  // Same two-pass decode as the file overload, reading from resources instead; failure also
	  // returns null.
	  options.inJustDecodeBounds = true;
	  // 依据目标大小设置比例
	  BitmapFactory.decodeResource(res, resId, options);
	  options.inSampleSize = calculateInSampleSize(options, reqWidth,
	    reqHeight);
	  options.inJustDecodeBounds = false;
	  bitmap = BitmapFactory.decodeResource(res, resId, options);
} catch (Exception e){
	
}
  return bitmap;
 }
/**
 * 计算图像的缩放比例
 * @param options
 * @param reqWidth
 * @param reqHeight
 * @return
 */
public static int calculateInSampleSize(BitmapFactory.Options options,
  int reqWidth, int reqHeight) {
 int inSampleSize =1;
 try {
	 final int  height = options.outHeight;
	 final int width = options.outWidth;
	 // The ratio uses the shorter side. 4000x3000 (width x height) against 800x600 gives
	 // round(3000/600) = 5, and 3000x4000 against 600x800 gives round(3000/600) = 5. Rounding can
	 // give 0: width 1000 and height 100 against 500x300 gives round(0.33) = 0, which
	 // BitmapFactory treats as 1.
	 if (height > reqHeight || width > reqWidth) {
	   if(width>height){
	    inSampleSize = Math.round((float) height / (float) reqHeight);
	   }else{
	    inSampleSize = Math.round((float) width / (float) reqWidth);
	   }
	 }
} catch (Exception e){
	
}
 return inSampleSize;
}
 
/**
 * 文字文件写入
 * @param path
 * @param datastring
 * @param appendstr
 */
public static  void writeFileData(String path, String datastring,boolean appendstr){
		try {  
				 // path is relative to the storage root and its folder must already exist;
				 // otherwise FileOutputStream throws FileNotFoundException, which is only printed.
				 path=getPhoneRootPath().concat("/").concat(path);
		        // With appendstr true the text is added to the end of an existing file; with false
		        // it replaces the file's content.
		        FileOutputStream outputstream = new FileOutputStream(path,appendstr);  
		        try {
		        Writer   out  =  new  BufferedWriter( new  OutputStreamWriter(outputstream,"utf-8" ));  
		              out.write(datastring);  
		              // Closing the writer flushes the buffered UTF-8 text into outputstream
		              // before the finally block closes it.
		              out.close();  
		        } finally {
		              outputstream.close();  
		        }
			 
			
		        } catch (FileNotFoundException e) {  
		            e.printStackTrace();  
		        } catch (UnsupportedEncodingException e) {  
		            e.printStackTrace();  
		        } catch (IOException e) {  
		            e.printStackTrace();  
		        }  

}
/**
 * 文字文件读取
 * @param fileName
 * @return
 */
public static List<String> readFileContent(String fileName) {
      // fileName is used as given, not joined to the storage root. Each entry is one line without
      // its terminator, and after an IOException the lines read so far are returned.
      List<String> content = new ArrayList<String>();
      BufferedReader reader = null;
      try {
          reader = new BufferedReader(new FileReader(fileName));
          String tempString = null;
          while ((tempString = reader.readLine()) != null) {
              content.add(tempString);
          }
          reader.close();
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          if (reader != null) {
              try {
                  reader.close();
              } catch (IOException e1) {
              }
          }
      }
      return content;
}
/**
 * 取得根目录路径
 * @return
 */
public static String getPhoneRootPath(){
	// Returns the external storage directory path, or an empty string if that lookup throws.
	String phonerootpath="";
	try {
		phonerootpath=Environment.getExternalStorageDirectory().getPath();
	}catch (Exception e) {
		
	}
	return phonerootpath;
	
}

}
