/*
 * Downloads one file over HTTP into a local file, split into fixed-size segments handled by
 * DownloadThread workers numbered 1 to threadNum. Callers set fileSize, block and threadNum, and
 * may restore per-worker positions through setData, before calling download(). That method starts
 * a worker for each unfinished segment and then blocks, polling every 900 ms. Workers report back
 * through append for the running total and update for their own position in data. The polling loop
 * restarts failed workers, reports progress, and stops all workers when the network check fails or
 * the target file disappears, while exit() marks a cancel from outside.
 */
package com.zenvator.coberim.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader {
  private static final String TAG = "FileDownloader";
  private Context context;
  /**
   * Total bytes fetched by all workers; it grows through the synchronized append and is reset to
   * zero by exit() or when progress is restarted.
   */
  private int downloadSize = 0;
  private int fileSize = 0; //文件长度
  private DownloadThread[] threads;  //根据文件长度分段的线程
  private File saveFile;//下载的文件保存在
  /**
   * Keyed by worker id 1..threadNum, holding how far each worker has got in its own segment; it is
   * concurrent because workers write it through update while download() reads it.
   */
  private Map<Integer, Integer> data = new ConcurrentHashMap<Integer, Integer>(); //缓存各线程下载的长度
  /**
   * Bytes per segment; a worker whose recorded length has reached this value is not started again.
   */
  private int block; //每条线程下载的大小 
  private String downloadUrl = "http://download.example/upfiles/download/android.apk";
  private int threadNum; //下载线程的数量
  int i = 0;
  
  private boolean exit;
  public boolean getExit() {
    return exit;
  }
  
  private OnDownloadFileDeletedListener fileDeletedListener;
  
  
  /**
   * 点击取消按钮,退出下载登陆.
   */
  public void exit(){ this.exit = true;  
  // Zeroing the total also makes download() return 0 after a cancel, and once the flag is set the
  // polling loop stops reporting progress.
  this.downloadSize = 0;
  }

  public int getFileSize() {
    return fileSize;
  }
  /**
   * 获取线程数
   */
  public int getThreadSize() {
    // threads is only allocated inside download(), so this must not be called before it.
    return threads.length;
  }
  
  protected synchronized void append(int size) {
    // Called from worker threads; synchronized so that concurrent increments are not lost.
    downloadSize += size;
  }
  
  protected synchronized void update(int threadId, int pos, String downloadurl) {
	  data.put(threadId, pos);
  }
  
  public void setFileSize(int fileSize) {
    this.fileSize = fileSize;
  }
  public void setBlock(int block) {
    this.block = block;
  }
  public void initDownloadSize(int downSize){
    this.downloadSize = downSize;
  }
  public void setThreadNum(int threadNum) {
    this.threadNum = threadNum;
  }
  
  /**
   * 判断是否下载任务已经结束.
   * 以各个线程的完成情况为依据.
   * @return 下载任务完成状况
   */
  public boolean isDowning() {
    // The array is null before the first download, and null slots are workers skipped because
    // their segment was already complete.
    if(threads != null){
      for (int i = 0; i < threads.length; i++) {
      if (threads[i] != null && !threads[i].isFinish()) {
        return true;
        }
      }
    }
    return false;
  }
 /**
  * 构造器,准备文件下载.
  * @param context
  * @param downloadUrl          准备下载的文件
  * @param fileSaveDir       文件存放目录
  * @param filename
  */
  public FileDownloader(Context context, String downloadUrl, File fileSaveDir, String filename){
    try {
      this.context = context;
      this.downloadUrl = downloadUrl;
      if (!fileSaveDir.exists()){
        fileSaveDir.mkdirs();
      }
      Log.d("++Tag++", "+++++FileDownloader++++fileSaveDir++++"+fileSaveDir);
      Log.d("++Tag++", "+++++FileDownloader++++filename++++"+filename);
      // The saved name is fixed as android.apk; the filename argument is only logged.
      this.saveFile = new File(fileSaveDir,"android.apk");
      
    } catch (Exception e) {
      print(e.toString());
      Log.v("crsprofile", "don't connection this url");
      // Any failure while preparing the directory or file surfaces as a RuntimeException with a
      // generic message.
      throw new RuntimeException("don't connection this url");
    }
  }
  
  /**
   * 下载文件
   * @param listener 监听下载数量的变化,如果不需要了解实时下载的数量,可以设置为null
   * @param updateNetListener 网络断开时通知
   * @param mycontext 
   * @return 已下载文件大小
   * @throws Exception
   */
  public int download(DownloadProgressListener listener,UpdateNetListener updateNetListener, Context mycontext) throws Exception{
    try {
      this.exit = false;// 重新下载时清除上次的退出标记
      Log.d("++Tag++", "++++++download+6666++++++++++");
      // threadNum must be set first; with zero workers the loop below ends after its first sleep.
      this.threads = new DownloadThread[threadNum];
     
      Log.d("++Tag++", "++++++download+9999++++++++++");
      // Opening in "rwd" mode creates the file if it is missing, so the deletion check in the
      // polling loop does not fire on a fresh download.
      RandomAccessFile randOut = new RandomAccessFile(this.saveFile, "rwd");
      Log.d("++Tag++", "++++++download+8888++++++++++");
      randOut.close();
      Log.d("++Tag++", "++++++download+eeeee++++++++++");
      URL url = new URL(this.downloadUrl);
      Log.d("++Tag++", "++++++download+++++++++++");
      // A map carrying exactly one entry per worker, for example one restored through setData, is
      // kept so that workers resume from their saved positions; otherwise every position and the
      // total restart at zero.
      if(this.data.size() != this.threads.length){
        this.data.clear();
        for (int i = 0; i < this.threads.length; i++) {
          this.data.put(i+1, 0);//初始化每条线程已经下载的数据长度为0
        }
        this.downloadSize = 0;//设置已经下载的长度为0
      }
      
      Log.d("++Tag++", "++++++download++++threadNum+++++++"+threadNum);
      Log.d("++Tag++", "++++++download++++length+++++++"+this.threads.length);
      for (int i = 0; i < this.threads.length; i++) {//开启线程进行下载,分段下载。
        int downLength = this.data.get(i+1);
        // Example: with block 2,621,440 and a saved position of 2,621,440, that worker is left
        // null and counts as done.
        if(downLength < block && this.downloadSize < this.fileSize){//该线程未完成下载时,继续下载
          Log.d("++Tag++", "++++++download++++SSS+++++++");
          this.threads[i] = new DownloadThread(this, url, this.saveFile,this.block, this.data.get(i+1),i+1,this.fileSize);
          this.threads[i].setPriority(7);
          this.threads[i].start();
        }else{
          this.threads[i] = null;
        }
      }
      boolean notFinished = true;
      while (notFinished) {//循环判断所有线程是否完成下载
        // Polls at 900 ms intervals until no non-null worker reports itself unfinished.
        Thread.sleep(900);
        notFinished = false;//假定全部线程下载完成
        for (int i = 0; i < this.threads.length; i++){
          if (this.threads[i] != null && !this.threads[i].isFinish()) {//如果发现线程未完成下载
            notFinished = true;//设置标志为下载没有完成
            // A length of -1 marks a failed worker; a fresh one is started from the position last
            // saved in data for the same id.
            if(this.threads[i].getDownLength() == -1){
              //如果下载失败,再重新下载
              this.threads[i] = new DownloadThread(this, url, this.saveFile,this.block,  this.data.get(i+1),i+1,this.fileSize);
              this.threads[i].setPriority(7);
              this.threads[i].start();
            }
          }
        }
        
     // 监测网络连接，当网络断开的时候，退出下载
        boolean cntStatus = getNetworkConnectionStatus(mycontext);
        // On loss of network every worker is flagged finished, updateNetListener (which must be
        // non-null here) is told, and the loop ends.
        if(!cntStatus){
          Log.d("++Tag++", "++++++download++++无网络，退出下载+++++++");
          exit();
          for (int i = 0; i < this.threads.length; i++){
            if(this.threads[i] != null){
              this.threads[i].setFinish(true);
            }
          }
          updateNetListener.onUpdateDownload();
          notFinished = false;
        }
        
        if(listener!=null && !exit) {
          listener.onDownloadSize(this.downloadSize);//通知目前已经下载完成的数据长度
        }
        // If the target file vanishes mid-download, workers are stopped and data is cleared, so
        // the next download() rebuilds every position from zero.
        if(saveFile != null && !saveFile.exists()){
          exit();
          for (int i = 0; i < this.threads.length; i++){
            if(this.threads[i] != null){
              this.threads[i].setFinish(true);
            }
          }
          notFinished = false;
          this.data.clear();
          if(fileDeletedListener != null){
            fileDeletedListener.onFileDeleted();
          }
        }
      }
      
    } catch (Exception e) {
      Log.v("crsprofile", "file download error");
      print(e.toString());
      // The original exception is only logged; callers see a generic message.
      throw new Exception("file download error");
    }
    // After exit() this is 0.
    return this.downloadSize;
  }
  /**
   * 监测网络连接.
   * @param mContext
   * @return
   */
  public static boolean getNetworkConnectionStatus(Context mContext){
    // True only when an active network exists and a TelephonyManager reports a data state of
    // connected or disconnected; a missing telephony service, or any exception, gives false.
    boolean result = false;
    try {
      ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity != null) {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
          TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
          if ( tm != null &&  ( tm.getDataState() == TelephonyManager.DATA_CONNECTED || tm.getDataState() == TelephonyManager.DATA_DISCONNECTED ) && info != null)
          {
            result = true;
          }
        }
      }
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * 获取Http响应头字段
   * 
   * @param http
   * @return
   */
  public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
    Map<String, String> header = new LinkedHashMap<String, String>();
    // Stops at the first index with no header value; on HttpURLConnection index 0 is the status
    // line, whose key is null.
    for (int i = 0;; i++) {
      String mine = http.getHeaderField(i);
      if (mine == null){
        break;
      }
      // A repeated key keeps its first position in the map but ends up holding the last value.
      header.put(http.getHeaderFieldKey(i), mine);
    }
    return header;
  }
  
  /**
   * 打印Http头字段
   * 
   * @param http
   */
  public static void printResponseHeader(HttpURLConnection http){
    Map<String, String> header = getHttpResponseHeader(http);
    for (Map.Entry<String, String> entry : header.entrySet()) {
      // A null key, as on the status line, is printed as the bare value.
      String key = entry.getKey() != null ? entry.getKey() + ":" : "";
      print(key + entry.getValue());
    }
  }
  
  private static void print(String msg){
    Log.i(TAG, msg);
  }
  
  public Map<Integer, Integer> getData() {
    return data;
  }
  
  public void setData(Map<Integer, Integer> data) {
    this.data = data;
  }
  
  public void setFileDeletedListener(OnDownloadFileDeletedListener fileDeletedListener) {
    this.fileDeletedListener = fileDeletedListener;
  }



  /**
   * 1024*1024*10/4 = 2,621,440 bytes per segment.
   */
  public static final int BLOCK = 1024*1024*10/4;// 2.5M
  
  /**
   * Called from download() when the target file is found missing during polling.
   */
  public interface OnDownloadFileDeletedListener {
    
    public void onFileDeleted();
  }
  
}
