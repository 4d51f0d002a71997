package com.valbevia.weather.forecast.network;

import android.util.Log;

import com.valbevia.weather.forecast.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    /**
     * Returns the body as text, or null if connecting or reading throws.
     */
    public String download(String url) {
        //Tạo đối tượng URLConnection
        HttpURLConnection connection = null;
        //Tạo InputStream để nhận dữ liệu về
        InputStream is = null;
        //Tạo 1 String để chứa dữ liệu trả về
        String response = null;
        try {
            URL ur = new URL(AppConfig.serverUrl(url));
            connection = (HttpURLConnection) ur.openConnection();

            connection.setRequestMethod( "GET" );
            connection.connect( );
            is = connection.getInputStream( );

            response = readStream( is );
            Log.d("response",response);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            try {
                // The connection is disconnected also when getInputStream failed.
                if (connection != null) {
                    connection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return response;
    }
    //Hàm để đọc InputStream
    private String readStream(InputStream is) throws IOException {
        //Tạo StringBuilder để lưu dữ liệu
        StringBuilder data = new StringBuilder(is.available());
        //Dùng BufferedReader để đọc dữ liệu trong is
        BufferedReader reader = null;
        try {
            // Dùng reader để đọc cho nhanh
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped, so the lines come back joined into one string.
                data.append(line); //Đọc đến đâu thì lưu đến đó
            }
        } finally {
            // A body cut off while reading is no answer: the exception goes on to download, which
            // logs it and returns null.
            if (reader != null) {
                try {
                    //Đóng reader
                    reader.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
        return data.toString();
    }
}
