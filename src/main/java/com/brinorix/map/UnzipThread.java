/*
 * Extracts a downloaded update package on a background thread into either the MDB data directory
 * or the Cynavi directory, as the package's UpdateItem selects. Progress and outcome go to a
 * caller-supplied Handler as Installing, StoreFailed, InstallFailed or InstallComplete messages,
 * each tagged with the item code. A static registry keyed by code holds each constructed thread
 * until stopEx removes it. stopAll sets every registered thread's volatile stop flag, which the
 * copy loops check between 2048-byte reads. Every output path passes through entryFile, and before
 * each write the remaining bytes are compared with free storage.
 */
package com.brinorix.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipThread extends Thread {
    private String zipFilePath;// 压缩文件路径
    private String path;// 解压路径
    private String mCode;
    /**
     * Written by stopEx, possibly from another thread through stopAll, and read by the worker in
     * its copy loops; volatile makes that write visible without locking.
     */
    private volatile boolean stop = false;
    /**
     * Live installs keyed by item code. Constructing a thread for a code that is already
     * registered replaces the earlier thread here, so stopAll then reaches only the newest one.
     */
    private static Map<String, UnzipThread> mUnzipThreads = new ConcurrentHashMap<String, UnzipThread>();

    /**
     * Counts registered threads, including ones constructed but not yet started, because the
     * constructor registers them and only stopEx removes them.
     */
    public static int getRunningNumber() {
        return mUnzipThreads.size();
    }

    /**
     * Called at the end of run, on a space shortfall and by stopAll. Removing by mCode drops
     * whatever thread is currently mapped to that code.
     */
    private void stopEx() {
        stop = true;
        mUnzipThreads.remove(mCode);
    }

    /**
     * Removing entries during this loop is allowed because ConcurrentHashMap iterators are weakly
     * consistent; the final clear drops anything added meanwhile.
     */
    public static void stopAll() {
        for (UnzipThread thread : mUnzipThreads.values()) {
            thread.stopEx();
        }

        mUnzipThreads.clear();
    }
    
    /**
     * Utils.noSpaceAlert is shared by all threads and reset by each constructor, so only the first
     * shortfall after a construction posts the alert, while every caller still stops itself.
     */
    private void noSpaceAlert(){
        stopEx();
        if(!Utils.noSpaceAlert){
            Utils.noSpaceAlert = true;

            noSpaceHandler.obtainMessage().sendToTarget();
        }
    }

    private Context context;

    /**
     * Appends the entry name to path and rejects it unless the canonical result is the base
     * directory or lies under it. For example, with path /sdcard/mdb/ the name ../x resolves to
     * /sdcard/x and throws, and the unzip methods turn that into InstallFailed. Adding the
     * separator keeps a sibling such as /sdcard/mdb2 from passing a plain prefix test.
     */
    private File entryFile(String name) throws IOException {
        File target = new File(path + name);
        String basePath = new File(path).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath)
                && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return target;
    }

    /**
     * The no-argument Handler constructor binds this to the Looper of the thread that builds the
     * object. The message text reads free space at display time and the item's size string.
     */
    private Handler noSpaceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            VersionChecker vChecker = CYNaviAppEnvironment.getVersionChecker();
            UpdateItem item = vChecker.getUpdateItems().get(mCode);
            Utils.alert(context, "SD卡空间只剩下"
                    + Utils.FormatFileSize("" + Utils.getAvailableStore()) + "，安装需要"
                    + Utils.FormatFileSize(item.size));
        }
    };

    private Handler handler;

    /**
     * Looks up the item by code, and a code missing from the version checker's items throws at
     * item.object. It then picks the target directory from isMdbData, registers the thread and
     * resets the shared alert flag so that this install can alert again.
     */
    public UnzipThread(Context context, Handler handler, String code) {
        this.context = context;
        mCode = code;
        this.handler = handler;

        CYNaviPaths paths = CYNaviAppEnvironment.getCYNaviPaths();

        VersionChecker vChecker = CYNaviAppEnvironment.getVersionChecker();
        UpdateItem item = vChecker.getUpdateItems().get(code);

        zipFilePath = paths.getDownloadDirectory() + item.object;

        if (item.isMdbData)
            this.path = paths.getMdbDirectory();
        else
            this.path = paths.getCynaviDirectory();

        mUnzipThreads.put(code, this);
        
        Utils.noSpaceAlert = false;
    }

    @Override
    public void run() {
        // Dispatches on the directory chosen in the constructor. The stopEx call afterwards
        // unregisters the thread whether it finished, failed or was stopped.
        if (path.equals(CYNaviAppEnvironment.getCYNaviPaths().getMdbDirectory())) {
            unzipMDBFile();
        } else {
            unzipNotMDBFile();
        }

        stopEx();
    }

    /** Deletes the broken zip and reports InstallFailed, so the row offers 重新下载. */
    private void installFailed(UpdateItem item) {
        new File(zipFilePath).delete();

        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = E.what.InstallFailed;// 安装失败
            msg.obj = item.code;
            msg.sendToTarget();
        }
    }

    private void unzipMDBFile() {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        VersionChecker vChecker = CYNaviAppEnvironment.getVersionChecker();
        UpdateItem item = vChecker.getUpdateItems().get(mCode);
        String cityCode;
        String oldname = "";
        String newname = "";

        // Stays true unless some entry has the same name as the old file; in that case extraction
        // overwrites the old file, so it must not be deleted afterwards.
        boolean needDel = true;

        File d = new File(path);
        cityCode = item.code;

        if (!d.exists()) {
            d.mkdirs();
        } else {
            // Finds an installed map for this city: the first name containing _code_ becomes
            // oldname, for example code 0571 matches foo_0571_v2.mdb.
            String[] files = d.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.matches(".*_" + cityCode + "_.*");
                }
            });

            if (files != null && files.length > 0) {
                oldname = files[0];
            }

        }

        ZipFile zipFile = null;
        try {
            item.completeSize = 0;

            long viewStepSize = 0;
            zipFile = new ZipFile(zipFilePath);

            Enumeration<?> enumeration = zipFile.entries();
            ZipEntry zipEntry = null;

            while (enumeration.hasMoreElements()) {
                // loop zip entry
                zipEntry = (ZipEntry) enumeration.nextElement();
                // newname ends up as the last entry's name, and the success check after the loop
                // covers only that file.
                newname = zipEntry.getName();

                if (newname.equals(oldname)) {
                    // 要解压的地图是之前的地图，替换文件
                    needDel = false;
                }

                inputStream = new BufferedInputStream(
                        zipFile.getInputStream(zipEntry));

                byte[] buffer = new byte[2048];
                outputStream = new BufferedOutputStream(
                        new FileOutputStream(entryFile(zipEntry.getName())),
                        buffer.length);
                int readLength = 0;

                if (stop) {
                    break;
                }

                while (true) {
                    readLength = inputStream.read(buffer, 0, buffer.length);

                    if (readLength == -1 || stop) {
                        outputStream.flush();
                        outputStream.close();

                        inputStream.close();

                        break;
                    }

                    // The free-space test uses the bytes still to write. Copying continues after
                    // the alert, but stop ends the loop on the next read.
                    long filesize = Long.parseLong(item.unzipSize) - item.completeSize;
                    long availablesize = Utils.getAvailableStore();
                    
                    // Without a handler a shortfall is neither reported nor acted on, so copying
                    // continues.
                    if(filesize > availablesize && handler != null){
                        Message msg = handler.obtainMessage();
                        msg.what = E.what.StoreFailed;// 空间不足
                        msg.obj = item.code;
                        msg.sendToTarget();
                        
                        noSpaceAlert();
                    }

                    outputStream.write(buffer, 0, readLength);

                    item.completeSize += readLength;
                    viewStepSize += readLength;

                    // Progress is posted once more than 1048576 bytes have accumulated. With full
                    // 2048-byte reads that happens on the 513th read (1050624 bytes), after which
                    // the counter restarts at zero.
                    if (handler != null && viewStepSize > 1048576) {
                        viewStepSize = 0;
                        Message msg = handler.obtainMessage();
                        msg.what = E.what.Installing;// 进度更新
                        msg.obj = item.code;
                        msg.sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a rejected entry path or an unreadable zip, deletes the zip
            // through installFailed and skips the size check below; the finally block still runs.
            e.printStackTrace();
            installFailed(item);
            return;
        } finally {
            // Closes whatever the last iteration opened. Errors here are ignored so that they
            // cannot change the status already decided.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e2) {
            }
        }

        int status = E.what.InstallComplete;// 安装成功

        File file = new File(path + newname);

        // Success requires the last extracted file to be exactly unzipSize bytes. In that case the
        // zip, a differently named old map and any folder named after the city code are removed. A
        // mismatch deletes the new file but keeps the zip, and a copy cut short by stop normally
        // fails here.
        if (file.length() == Long.parseLong(item.unzipSize)) {
            new File(zipFilePath).delete();
            if (needDel)// 如果新的文件和旧的文件名不同则需要将之前的文件删除
                new File(path + oldname).delete();
            File folder=new File(path+cityCode);
            if(folder.exists()){
            	Utils.deleteDir(folder);
            }
        } else {
            status = E.what.InstallFailed;// 安装失败
            new File(path + newname).delete();
        }
             
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = status;
            msg.obj = item.code;
            msg.sendToTarget();
        }
    }

    /**
     * Extracts every entry of a non-MDB package under the Cynavi directory. Any exception deletes
     * the zip and reports InstallFailed.
     */
    private void unzipNotMDBFile() {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        VersionChecker vChecker = CYNaviAppEnvironment.getVersionChecker();
        UpdateItem item = vChecker.getUpdateItems().get(mCode);
        ZipFile zipFile = null;

        try {
            item.completeSize = 0;

            long viewStepSize = 0;
            File d = new File(path);

            if (!d.exists()) {
                d.mkdirs();
            }

            zipFile = new ZipFile(zipFilePath);

            Enumeration<?> enumeration = zipFile.entries();
            ZipEntry zipEntry = null;

            while (enumeration.hasMoreElements()) {
                // loop zip entry
                zipEntry = (ZipEntry) enumeration.nextElement();

                // Directory entries pass the same path check before mkdirs. A file entry whose
                // parent folder does not exist yet makes FileOutputStream throw, which ends in
                // InstallFailed.
                if (zipEntry.isDirectory()) {
                    // 是文件夹

                    // 创建子文件夹
                    entryFile(zipEntry.getName()).mkdirs();
                } else {

                    // 是文件
                    inputStream = new BufferedInputStream(
                            zipFile.getInputStream(zipEntry));

                    byte[] buffer = new byte[2048];
                    outputStream = new BufferedOutputStream(
                            new FileOutputStream(entryFile(zipEntry.getName())),
                            buffer.length);
                    int readLength = 0;

                    if (stop) {
                        break;
                    }

                    while (true) {
                        readLength = inputStream.read(buffer, 0, buffer.length);

                        if (readLength == -1 || stop) {
                            outputStream.flush();
                            outputStream.close();

                            inputStream.close();

                            break;
                        }

                        // Uses the same remaining-bytes test as the MDB path: for example,
                        // unzipSize 50000000 minus completeSize 30000000 leaves 20000000 bytes
                        // needed, compared with Utils.getAvailableStore().
                        long filesize = Long.parseLong(item.unzipSize) - item.completeSize;
                        long availablesize = Utils.getAvailableStore();
                        
                        if(filesize > availablesize && handler != null){
                            Message msg = handler.obtainMessage();
                            msg.what = E.what.StoreFailed;// 空间不足
                            msg.obj = item.code;
                            msg.sendToTarget();
                            
                            noSpaceAlert();
                        }

                        
                        outputStream.write(buffer, 0, readLength);
                        item.completeSize += readLength;
                        viewStepSize += readLength;

                        // Logs and posts each time more than 1048576 bytes have been written since
                        // the last post.
                        if (handler != null && viewStepSize > 1048576) {
                            Log.e("item.completeSize", "item.completeSize=" + item.completeSize);
                            Log.e("updateViewStepSize", "updateViewStepSize=" + viewStepSize);
                            viewStepSize = 0;
                            Message msg = handler.obtainMessage();
                            msg.what = E.what.Installing;// 进度更新
                            msg.obj = item.code;
                            msg.sendToTarget();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            installFailed(item);
            return;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e2) {
            }
        }

        // Success is reported without checking sizes. An install stopped partway (no space, or
        // stopAll) fails instead and keeps its zip, so that 重新下载 installs it again.
        if (!stop)
            new File(zipFilePath).delete();

        // Each outcome message carries the item code in obj, the same key used with
        // getUpdateItems().
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = stop ? E.what.InstallFailed : E.what.InstallComplete;// 安装失败 : 安装成功
            msg.obj = item.code;
            msg.sendToTarget();
        }
    }
}
