package com.braverel.utils;

import java.util.ArrayList;

import app.items.Album;
import app.items.Song;
import app.items.User;
import app.models.Artist;

/**
 * The app's shared state, static fields only.
 */
public class AppState {
    public static ArrayList<Song> playQueue = new ArrayList<>();
    /**
     * Index into playQueue. PlayerService wraps it within the queue's size.
     */
    public static int playPos = 0;
    // key of the list that filled the queue
    public static String currentQueueCategory = "";
    /**
     * isNewQueue is cleared when PlayerService plays on ACTION_PLAY.
     */
    public static Boolean isNewQueue = false, isOnline = true;
    public static Boolean isLogged = false, isAppOpen = false;
    public static Boolean isUpdateRequired = false;
    public static String latestVersionCode = "";
    public static String searchText = "";
    /**
     * Starts as an empty user, not null, so getId() can be called before any login.
     */
    public static User user = new User("", "", "");
    public static Boolean showNativeAds = false, showBannerAds = false;
    public static String nativeAdType = "", nativeAdId = "", bannerAdId = "";
    // device library caches
    public static ArrayList<Album> albums = new ArrayList<>();
    public static ArrayList<Artist> artists = new ArrayList<>();
    // the music server's base address, ending in "/"
    public static String serverUrl = ApiHelper.DEFAULT_SERVER_URL;
}
