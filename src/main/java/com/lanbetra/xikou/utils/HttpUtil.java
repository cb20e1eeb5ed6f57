/*
 * Opens a GET stream for a URL and returns null on any failure, including the IOException that
 * HttpURLConnection throws for error statuses; the caller must close the stream.
 */
package com.lanbetra.xikou.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
/**
 * 网络获取图片数据流，失败时返回null
 * @param imageURL
 * @return
 */
    public static InputStream getStreamFromURL(String imageURL) {  
        InputStream inputStream = null;  
        try {  
            URL url = new URL(imageURL);  
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();  
            inputStream = connection.getInputStream();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return inputStream;  
    } 
    
}
