package com.torlemex.torlemex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class torlemex {
  
  // Static and shared by every instance, so finalize leaves it alone.
  private static Context currentcontext_ = null;
  @SuppressWarnings("FieldCanBeLocal")   // set to null in finalize
  private NotificationManager NotificationManager_ =null;
  private String homepath_ = "";
  
  // block sleep while the app is still running
  
  private static boolean have_set_wake_lock_ = false;
  // Static and shared by every instance, so finalize leaves it alone.
  private static PowerManager.WakeLock wake_lock_=null;
  @SuppressWarnings("FieldCanBeLocal")   // set to null in finalize
  private WifiManager.WifiLock wifi_lock_=null;
  
  @SuppressWarnings("FieldCanBeLocal")   // set to null in stop_location_manager
  private LocationManager locationManager_  = null;
  @SuppressWarnings("FieldCanBeLocal")    // set to null in stop_location_manager
  private android.location.LocationListener locationListener_ = null;
  private Location currentBestLocation_ = null;
  /**
   * Milliseconds, matching Location.getTime.
   */
  private static final int TWO_MINUTES = 1000 * 60 * 2;
  
  private static final String LOGTAG = "torlemex";
  
  public torlemex(Context context)
  {
    currentcontext_ = context;
    File mdir = currentcontext_.getFilesDir();
    homepath_ = mdir.getAbsolutePath();
    
    NotificationManager_ = (NotificationManager)currentcontext_.getSystemService(Context.NOTIFICATION_SERVICE);
  
  }
  
  
  public void startmain()
  {
    // servicesetup must get this instance before startmain runs.
    AppLib.servicesetup(this);
    AppLib.startmain(homepath_);
  }
  @Override
  protected void finalize() {
   NotificationManager_ =null;
   wifi_lock_=null;
  }
  
/** Determines whether one Location reading is better than the current Location fix
 * @param location  The new Location that you want to evaluate
 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
 */
  protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    // Worked rules: a fix 3 minutes newer always wins. A fix 3 minutes older always loses. A fix
    // 30 s newer that is 150 m less accurate wins only from the same provider. At 250 m worse it
    // loses, because the gap is over 200.
    boolean return_value=false;
    if (currentBestLocation == null) {
        // A new location is always better than no location
      return_value=true;
    }
    else
    {
// Check whether the new location fix is newer or older
      long timeDelta = location.getTime() - currentBestLocation.getTime();
      boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
      boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
      boolean isNewer = timeDelta > 0;
      
      // If it's been more than two minutes since the current location, use the new location
      if (isSignificantlyNewer) {
        return_value = true;
        // If the new location is more than two minutes older, it must be worse
      }
      else
        if (isSignificantlyOlder)
        {
          return_value = false;
        }
        else
        {
          // Check whether the new location fix is more or less accurate
          
          int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
          boolean isLessAccurate = accuracyDelta > 0;
          boolean isMoreAccurate = accuracyDelta < 0;
          boolean isSignificantlyLessAccurate = accuracyDelta > 200;
          
          // Check if the old and new location are from the same provider
   
          boolean isFromSameProvider = isSameProvider(location.getProvider(),
              currentBestLocation.getProvider()
          );
          
          // Determine location quality using a combination of timeliness and accuracy
          
          if (isMoreAccurate) {
            return_value= true;
          }
          else
            if (isNewer && !isLessAccurate) {
              return_value= true;
            }
            else {
              if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                return_value = true;
              }
            }
          
        }
    }
    return return_value;
  }
  /** Checks whether two providers are the same */
  private boolean isSameProvider(String provider1, String provider2) {
    boolean return_value;
    // Two null providers count as the same provider.
    if (provider1 == null) {
      return_value= provider2 == null;
    }
    else
    {
      return_value= provider1.equals(provider2);
    }
    return return_value;
  }
  
  public void makeUseOfNewLocation(Location location) {
    // isBetterLocation accepts any location when there is no current best, so currentBestLocation_
    // is non-null after this call. AppLib then gets the best fix so far, even when this new one
    // was rejected.
    boolean res = isBetterLocation(location, currentBestLocation_);
    if (res)
    {
      currentBestLocation_ = location;
    }
    double current_lat = currentBestLocation_.getLatitude();
    double current_long = currentBestLocation_.getLongitude();
    AppLib.currentlocation(current_long, current_lat);
  }
  
  
  public void start_location_manager()
  {
     // Acquire a reference to the system Location Manager
    if (locationManager_==null)
    {
      locationManager_ = (LocationManager)currentcontext_.getSystemService(Context.LOCATION_SERVICE);
    }
    String locationProvider = LocationManager.NETWORK_PROVIDER;
    
    Location lastKnownLocation = locationManager_.getLastKnownLocation(locationProvider);
    
    if (lastKnownLocation != null)
    {
      makeUseOfNewLocation(lastKnownLocation);
      // A cached fix is reported without registering a listener, and the manager reference is
      // dropped, so the next start fetches the service again.
      locationManager_ = null;
    }
    else {
      
// Define a listener that responds to location updates
      
      if (locationListener_ == null) {
        locationListener_ = new LocationListener() {
          public void onLocationChanged(Location location) {
// Called when a new location is found by the network location provider.
            makeUseOfNewLocation(location);
            stop_location_manager();
          }
          
          public void onStatusChanged(String provider, int status, Bundle extras) {
          }
          
          public void onProviderEnabled(String provider) {
            Location lastKnownLocation = locationManager_.getLastKnownLocation(provider);
            
            if (lastKnownLocation != null) {
              makeUseOfNewLocation(lastKnownLocation);
              stop_location_manager();            }
          }
          
          public void onProviderDisabled(String provider) {
// report an unknown location
            AppLib.currentlocation(0.0, 0.0);
          }
        };
      }
      else
      {
        // Drops the earlier registration of the reused listener before registering it again.
        locationManager_.removeUpdates(locationListener_);
      }
      // minTime 0 and minDistance 0 ask for every update; the listener stops updates after the
      // first fix anyway.
      locationManager_.requestLocationUpdates(locationProvider, 0, 0, locationListener_);
    }
  }
  public void stop_location_manager()
  {
    if (locationManager_!=null) {
      // The listener reference is cleared even when no manager is held.
      locationManager_.removeUpdates(locationListener_);
    }
    locationListener_=null;
    locationManager_=null;
  }
  /**
   * Copies one packaged asset to newfile, overwriting it. IOExceptions are swallowed, so callers
   * get no signal when an asset is missing.
   */
  private void copyfromAsset(AssetManager assetManager, String filename, File newfile)
  {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = assetManager.open(filename);
      out = new FileOutputStream(newfile);
      
      byte[] buffer = new byte[1024];
      int read;
      // read returns -1 at end of stream; only the bytes actually read are written.
      while((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      in = null;
// write the output file
      out.flush();
      out.close();
      out = null;
    }
    catch (IOException e) {
    }
    finally {
      if (in != null) {
        try {
        in.close();
      }
      catch (IOException ignored) {
        }
      }
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException ignored) {
        }
      }
    }
  }
   /**
    * Copies only the direct entries of FromFolder, one level deep. A failed listing copies nothing
    * and reports no error.
    */
   private void copyfromAssetfolder_tofolder(AssetManager assetManager, String FromFolder, String toFolder)
   {
    
    try {
 // for each file in the from folder
      String[] fileNames = assetManager.list(FromFolder);
    
      for (String name : fileNames) {
        // Asset paths always use "/", while the on-disk path uses File.separator.
        String filetocopy = FromFolder.concat("/").concat(name);
        File t = new File(toFolder + File.separator + name);
        copyfromAsset(assetManager, filetocopy, t);
      }
         
         
       }catch(IOException e)
       {
       }
    
  }
  
  /**
   * Each target folder is created before copying into it because FileOutputStream does not create
   * missing parent directories. mkdir, not mkdirs, is enough because basedir exists first.
   */
  public void copy_assets()
  {
  // create the folder in the external storage area
    File externlastbitstanding = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "torlemex");
    externlastbitstanding.mkdir();
  
// extract the assets into the filesdir
    
    AssetManager assetManager = currentcontext_.getAssets();

// create movency2 base dir
String base_dir = currentcontext_.getFilesDir().getAbsolutePath() + File.separator + ".movency2";
File basedir = new File(base_dir);
    if (!basedir.exists())
    {
      basedir.mkdir();
    }
// copy the clusters.dat file
    
File clusterspath = new File(base_dir + "/clusters");
    // clusters lives in the base directory, outside assets, so the delete below does not touch it;
    // it is overwritten on every call.
    copyfromAsset(assetManager, "clusters.dat", clusterspath);
    
String assets_dir = base_dir + "/assets";    

// delete any previous assets to clear the decks
File assetfolder = new File(assets_dir);
    // Removing the old tree first means assets dropped from the package do not linger from a
    // previous run.
    if (assetfolder.exists())
    {
      DeleteRecursive(assetfolder.getAbsolutePath());
    }
    assetfolder.mkdir();
    
// copy the emoji fonts across to assets

   File emojipath = new File(assets_dir + "/NotoColorEmoji.ttf");
   copyfromAsset(assetManager, "fonts/NotoColorEmoji.ttf", emojipath);
  
// copy the base font across to assets
  File dejavusanspath = new File(assets_dir + "/DejaVuSans.ttf");
  copyfromAsset(assetManager, "fonts/DejaVuSans.ttf", dejavusanspath);
  
// copy images folder across to assets
    File imagesdir = new File(assets_dir+"/images");
    imagesdir.mkdir();
    copyfromAssetfolder_tofolder(assetManager,"images",imagesdir.getAbsolutePath());
  
// copy the flags folder across to the assets
  File flagsdir = new File(assets_dir + "/flags");
  flagsdir.mkdir();
  copyfromAssetfolder_tofolder(assetManager,"flags", flagsdir.getAbsolutePath());
  
// copy the audio folder across
  File audiodir = new File(assets_dir + "/audio");
  audiodir.mkdir();
  copyfromAssetfolder_tofolder(assetManager, "audio", audiodir.getAbsolutePath());
  
// copy the objects folder
  File objectsdir = new File(assets_dir+ "/objects");
  objectsdir.mkdir();
  copyfromAssetfolder_tofolder(assetManager, "objects", objectsdir.getAbsolutePath());
  
  
// copy the initial data folders across
  File data0dir = new File(assets_dir + "/00000000-0000-0000-0000-000000000000");
  data0dir.mkdir();
  // Source paths sit under "data/" in the package, but targets go directly under assets.
  copyfromAssetfolder_tofolder(assetManager,"data/00000000-0000-0000-0000-000000000000", data0dir.getAbsolutePath());
  File data1dir = new File(assets_dir + "/00000000-0000-0000-0000-000000000001");
  data1dir.mkdir();
  copyfromAssetfolder_tofolder(assetManager,"data/00000000-0000-0000-0000-000000000001", data1dir.getAbsolutePath());
}
/**
 * The lock is created once and is not reference counted. Repeated acquires therefore hold one
 * lock, which a single release in set_sleep frees. PARTIAL_WAKE_LOCK keeps the CPU running with
 * the screen off.
 */
synchronized void set_running()
{
  if (!have_set_wake_lock_)
  {
    PowerManager powerManager=null;
    if (wake_lock_==null) {
      powerManager = (PowerManager)currentcontext_.getSystemService(
          Context.POWER_SERVICE);
      wake_lock_ = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
  LOGTAG + " wakelock" );
      wake_lock_.setReferenceCounted(false);
  
    }
    wake_lock_.acquire();
    have_set_wake_lock_ = true;
    }
}
/**
 * The wake lock object is kept for reuse, but the wifi lock is dropped and created again by the
 * next set_wifi_lock.
 */
synchronized void set_sleep()
{
  if (have_set_wake_lock_)
  {
    wake_lock_.release();
    have_set_wake_lock_=false;
  }
  if (wifi_lock_ !=null)
  {
    wifi_lock_.release();
    wifi_lock_=null;
  }
}
/**
 * Not reference counted, so any number of calls leaves one lock held, which set_sleep releases
 * once.
 */
synchronized void set_wifi_lock()
{
  if (wifi_lock_==null) {
    WifiManager wifiManager = (WifiManager) currentcontext_.getSystemService(Context.WIFI_SERVICE);
    wifi_lock_ = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, LOGTAG + " wifi lock");
    wifi_lock_.setReferenceCounted(false);
  }
  wifi_lock_.acquire();
  
}


/**
 * Writes the frame at time 0 as a JPEG at quality 85. On any failure no image is written, and the
 * retriever is released on every path.
 */
public void video_first_frame(String video_file, String jpeg_file)
{
  Bitmap bitmap = null;
  MediaMetadataRetriever retriever = new MediaMetadataRetriever();
  try {
    retriever.setDataSource(video_file);
    // OPTION_CLOSEST returns the frame at that exact time rather than the nearest sync frame.
    bitmap = retriever.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST);
    
  } catch (Exception e) {
    try{
      retriever.release();
    } catch (RuntimeException | IOException ex) {
    }
    return;
  }
  
  if(bitmap != null) {
    try (OutputStream io = new FileOutputStream(jpeg_file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG,85,io);
    }
    catch (Exception e)
    {
    } finally {
      try {
        retriever.release();
      } catch (RuntimeException | IOException ex) {
        // Ignore failures while cleaning up.
      }
    }
  } else {
    try {
      retriever.release();
    } catch (RuntimeException | IOException ex) {
    }
  }
}

public static Context get_context()
{
  return currentcontext_;
}
public void cancelAllNotification()
{
  NotificationManager_.cancel(101010);
}
  /**
   * Posts or replaces notification notify_id. Tapping opens MainActivity with notification_id and
   * data. Dismissing broadcasts to App with NOTIFICATION set to 1.
   */
  public void sendNotification(int notify_id, String node_id, String msg_type, byte[] message, byte[] bulkmsg, byte[] data, int linecount)
/**
 * Called to add a notification to the status bar.
 */
{
  if (NotificationManager_ != null)
  {
    int icon = R.drawable.icon;
    
    String title = "New " + msg_type + " from " + node_id;

    String s_notification_text = msg_type + " from " + node_id;
    // Decoded with the platform default charset; an empty message adds no ": " suffix.
    String i_message = new String(message, Charset.defaultCharset());
    String msg_details = "";
    if (!i_message.equals("")) {
      msg_details = ": " + i_message;
    }
    s_notification_text += msg_details;
    
    // bulk message may be sent in addition to a single message
    
    Intent notificationIntent = new Intent(currentcontext_, MainActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
    
    // passback the notification_id and data to the newly created activity in the intent
    
    notificationIntent.putExtra("notification_id",notify_id);
    notificationIntent.putExtra("data",data);
    notificationIntent.setAction("com.torlemex.torlemex.action.NOTIFICATION_UPDATE");
    
    Intent ServernotificationIntent = new Intent(currentcontext_,App.class);
    ServernotificationIntent.putExtra("NOTIFICATION",1);
    ServernotificationIntent.putExtra("notification_id",notify_id);
    ServernotificationIntent.putExtra("data",data);
    ServernotificationIntent.setAction("com.torlemex.torlemex.action.NOTIFICATION_CANCEL");
    
    // notification_id uniquely identifies the notification when we come to remove it
    
    PendingIntent showNotificationIntent = PendingIntent.getActivity(currentcontext_, 9, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);
    
    // Both PendingIntents use fixed request codes, so every notification shares them. Code 9 with
    // FLAG_UPDATE_CURRENT puts the newest call's notification_id and data on the shared tap
    // intent. Code 2 with FLAG_CANCEL_CURRENT replaces the shared delete intent, so only the
    // latest notification holds a live one.
    PendingIntent removeNotificationIntent = PendingIntent.getBroadcast(currentcontext_,2, ServernotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    
    String tickermsg = title + msg_details;
    
    // if we are passed a bulkmessage then change the title
    
    if (bulkmsg!=null)
    {
      // bulkmsg changes only the title and expanded text; the collapsed text and ticker still show
      // the single message.
      title = "You have new notifications";
      i_message = new String(bulkmsg, Charset.defaultCharset());
    }
    
    boolean isvoip=false;
    Uri notificationsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    // Only the exact text "Incoming Call" selects the ringtone and launches MainActivity with VOIP
    // set to 1.
    if (msg_type.equals("Incoming Call")) {
      isvoip = true;
      notificationsound = RingtoneManager.getValidRingtoneUri(currentcontext_);
    }
    
    Notification notification = new Notification.BigTextStyle(new Notification.Builder(currentcontext_)
        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
        .setTicker(tickermsg)
        .setContentTitle(title )
        .setContentText(s_notification_text)
        .setNumber(linecount)
        .setSmallIcon(icon).setSound(notificationsound)
        .setDeleteIntent(removeNotificationIntent).setContentIntent(showNotificationIntent)
        .setAutoCancel(false)).setBigContentTitle(title).bigText(i_message)
        .build();
    
    // make sure old notfication is removed first
    NotificationManager_.cancel(notify_id);
    NotificationManager_.notify(notify_id, notification);
    
    if (isvoip)
    {
      // start the main activity for the incoming call
      Intent startmain = new Intent(currentcontext_, MainActivity.class);
      
      startmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startmain.putExtra("VOIP",1);
      startmain.setAction("com.torlemex.voip.CALL");
      currentcontext_.startActivity(startmain);
    }
  }
}
  
  public int get_dpi(Activity activity)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Horizontal physical dpi, truncated: 320.6 becomes 320.
    return (int)metrics.xdpi;
  }
    
    public int get_android_version()
    {
      return Build.VERSION.SDK_INT;
    }
    
    public String getLocalIpAddress()
    {
      // The first non-loopback IPv4 address, or "" when there is none.
      String address = Utils.getLocalIpAddress();
      return address == null ? "" : address;
    }
  
  public String get_library_path()
  {
    return currentcontext_.getApplicationInfo().nativeLibraryDir;
  }
  public int audio_get_duration( String audio_file )
  {
    
    // Duration in milliseconds from the metadata; 0 when the file cannot be read or has none.
    int r = 0;
    String s = "";
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(audio_file);
      s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }
    catch (RuntimeException e) { }
    try { retriever.release(); } catch (IOException e) { }
    if (s != null && !s.equals("")) {
      r = Integer.parseInt(s);
    }
    return r;
  }
  
  /**
   * Returns the year tag, or "" when the file cannot be read.
   */
  public String audio_get_date( String audio_file )
  {
    
    String s = "";
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(audio_file);
      if (s.equals("")) {
        s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      }
    }
    catch (RuntimeException e) { }
    try { retriever.release(); } catch (IOException e) { }
    return s;
  }
  
  public void audio_extract_art(String audio_file, String art_file) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(audio_file);
      byte[] b;
      b = retriever.getEmbeddedPicture();
      // A file with no embedded picture ends in the catch, so no art file is written.
      if (b.length > 0) {
        try (OutputStream output = new FileOutputStream(art_file)) {
          output.write(b);
        }
      }
    } catch (Exception ex) {
    }
    try { retriever.release(); } catch (IOException e) { }
  }
  
  /**
   * Tags carry a trailing "=". The result is 0 when the file cannot be read or the tag is unknown.
   * Below API 17 there is no rotation key, so size comes from a decoded frame and rotation is
   * inferred: a taller-than-wide frame reports 90.
   */
  public int video_get_meta(String video_file, String tag)
  {
    int r_value = 0;
    
    String value = "";
    
    MediaMetadataRetriever retriever =
        new MediaMetadataRetriever();
    
    try {
      retriever.setDataSource(video_file);
      if (Build.VERSION.SDK_INT < 17)
      {
        Bitmap bitmap = retriever.getFrameAtTime();
        Integer i_width = new Integer(bitmap.getWidth());
        Integer i_height = new Integer(bitmap.getHeight());
        if (tag.equals("width=")) {
          value = i_width.toString();
        }
        if (tag.equals("height=")) {
          value = i_height.toString();
        }
        if ((tag.equals("rotation=")) && (i_width >= i_height))
        {
          value = "0";
        }
        if ((tag.equals("rotation=")) && (i_width<i_height))
        {
          value = "90";
        }
        if (tag.equals("duration=")) {
          value = retriever.extractMetadata(
              MediaMetadataRetriever.METADATA_KEY_DURATION);
        }
      }
      else {
        
        // width and height are swapped for videos rotated by 90 or 270 degrees
        String rot = "";
        try
        {
          rot = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        }
        catch (RuntimeException e) { }
        if (tag.equals("rotation=")) {
          value = rot;
        }
        if (tag.equals("width=")) {
          // For 90 or 270 degree rotation, width and height are swapped to match the displayed
          // video. For example, 1920x1080 stored at 90 reports width 1080 and height 1920.
          if ((rot == null) || (rot.equals("0")) || (rot.equals("")) || (rot.equals("180")))
          {
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
          }
          else {
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
          }
        }
        if (tag.equals("height=")) {
          if ((rot == null) || (rot.equals("0")) || (rot.equals("")) || (rot.equals("180")))
          {
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
          }
          else {
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
          }
        }
        if (tag.equals("duration=")) {
          value = retriever.extractMetadata(
              MediaMetadataRetriever.METADATA_KEY_DURATION);
        }
      }
    } catch (IllegalArgumentException e) {
      retriever.release();
    } finally {
      try{
        retriever.release();
        // An unknown tag leaves value as "", and parsing it throws; the catch turns that into 0.
        // The return inside finally discards any other exception from the try, so callers always
        // get a number.
        if (value != null) {
          r_value = Integer.parseInt(value);
        }
      }
      catch (RuntimeException | IOException e) { }
      return r_value;
    }
  }
  
  /**
   * Only "TAG:date=" is recognised; any other tag returns "".
   */
  public String s_video_get_meta(String video_file, String tag)
  {
    String r_value = "";
    
    String value = "";
    
    MediaMetadataRetriever retriever =
        new MediaMetadataRetriever();
    
    try {
      retriever.setDataSource(video_file);
        if (tag.equals("TAG:date=")) {
          value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
    } catch (IllegalArgumentException e) {
    } finally {
      try{
        retriever.release();
        r_value = value;
      }
      catch (RuntimeException | IOException e) { }
      return r_value;
    }
  }

  

  
  /**
   * Deletes files and subdirectories, returning only whether dir itself was deleted. Input that is
   * not a directory returns false and is left in place.
   */
  public boolean iDeleteRecursive(File dir)
/*
 * Recursively walks a file tree deleting everything in the tree
 * returns true on success otherwise false
 */
{
  boolean return_val = false;
  if (dir.isDirectory())
  {
    String[] children = dir.list();
    for (int i = 0; i < children.length; i++)
    {
      File temp = new File(dir, children[i]);
      if (temp.isDirectory())
      {
        iDeleteRecursive(temp);
      } else
      {
        temp.delete();
      }
    }
    return_val = dir.delete();
  }
  return return_val;
}

  
  public boolean DeleteRecursive(String path)
  {
    return iDeleteRecursive(new File(path));
  }
}
