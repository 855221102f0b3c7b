/*
 * Provides a lazily created shared object whose getters and setters read and write static fields,
 * so every instance sees the same chat flag, chat update text and three preference strings. It
 * also reports whether the device has a usable network connection.
 */
package org.talvimex.galaxy.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GlobalClass {

    public static GlobalClass instance;
    public static boolean isChatEnable = false;
    public static String chatUpdate = "";
    public static String prefName;
    public static String prefEmail;
    public static String prefMono;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GlobalClass getInstance(){
        if(instance == null){
            instance = new GlobalClass();
        }
        return instance;
    }

    public boolean getIsChatEnable(){
        return isChatEnable;
    }

    public void setIsChatEnable(boolean data){
        isChatEnable = data;
    }

    public String getChatUpdate(){
        return chatUpdate;
    }

    public void setChatUpdate(String data){
        chatUpdate = data;
    }

    /**
     * Returns true only when an active network exists and is connected or connecting; no active
     * network gives false.
     */
    public boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public String getPrefName(){
        return prefName;
    }

    public void setPrefName(String data){
        prefName = data;
    }

    public String getPrefEmail(){
        return prefEmail;
    }

    public void setPrefEmail(String data){
        prefEmail = data;
    }

    public String getPrefMono(){
        return prefMono;
    }

    public void setPrefMono(String data){
        prefMono = data;
    }
}
