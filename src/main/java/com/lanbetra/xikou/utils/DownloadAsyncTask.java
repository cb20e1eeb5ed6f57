/*
 * Downloads one URL to a file on a background thread. doInBackground fetches the response body
 * through requestInputStream, then fileWrite copies it to disk and reports the running byte count
 * through publishProgress. A protocol or IO failure stores its message in errorMessage, cancels
 * the task and returns false, and getErrorString exposes that message. size holds the content
 * length of the last 200 response.
 */
package com.lanbetra.xikou.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadAsyncTask extends AsyncTask<String,Integer,Boolean> {
    /**
     * Set from the entity's content length, which the HTTP library reports as negative when
     * unknown; the long is cast to int.
     */
    protected int size;
    protected String errorMessage;
    @Override
    protected Boolean doInBackground(String... params) {
        String url=params[0];
        // The target path is downPath + downFilePath with nothing inserted between them, so
        // downPath must end with a slash, e.g. "/sdcard/app/" + "a.apk".
        String downPath=params[1];
        String downFilePath=params[2];
        InputStream stream;
        try {
            stream=requestInputStream(url);
            fileWrite(stream, downPath+downFilePath);
        } catch (ClientProtocolException e) {
            errorMessage=e.getMessage();
            // After cancel, AsyncTask delivers the outcome to onCancelled instead of
            // onPostExecute; errorMessage is set first so it can be read there.
            cancel(true);
            return false;

        } catch (IOException e) {
            errorMessage=e.getMessage();
            cancel(true);
            return false;

        }

        return true;
    }

    private void fileWrite(InputStream in, String path) throws IOException {
        File file = createFile(path);
        // An existing file is left untouched and the download stream is closed unread, yet
        // doInBackground still returns true.
        if(file.exists()) {
            if(in != null) {
                in.close();
            }
        } else {
            // A null stream means requestInputStream got a status other than 200.
            if(in == null) {
                throw new IOException("No content stream in the HTTP response");
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int readBytes = 0;
                int totalread=0;
                while((readBytes = in.read(buffer)) != -1){
                    totalread+=readBytes;
                    fileOutputStream.write(buffer, 0, readBytes);
                    // Progress values are cumulative: reads of 1024 and then 300 bytes publish
                    // 1024 and then 1324.
                    publishProgress(totalread);
                }
            } finally {
                try {
                    in.close();
                } finally {
                    fileOutputStream.close();
                }
            }
        }
    }

    private InputStream requestInputStream(String url) throws ClientProtocolException, IOException {
        InputStream inputStream = null;
        HttpGet httpGet = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = httpClient.execute(httpGet);
        if(httpResponse.getStatusLine().getStatusCode() == 200) {
            HttpEntity httpEntity = httpResponse.getEntity();
            size=(int)httpEntity.getContentLength();
            inputStream = httpEntity.getContent();
        }
        return inputStream;
    }

    private File createFile(String path) throws IOException {
        // A path without "/" makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException, which doInBackground does not catch.
        String pathDir = path.substring(0,path.lastIndexOf("/"));
        File pathdirFile=new File(pathDir);
        if(!pathdirFile.exists()){
            pathdirFile.mkdirs();
        }
        File file = new File(path);
        return file;
    }
    public String getErrorString(){
        return errorMessage;
    }
}
