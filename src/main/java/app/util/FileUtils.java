/*
 * Copy and delete helpers that move app data from a folder on external storage into a folder under
 * public Downloads. copyFile copies one file through NIO channels. copyRecursively puts the
 * source, under its own name, inside the destination and walks its subdirectories.
 * deleteRecursively removes children before their parent. backupAppData acts only when the public
 * folder does not yet exist: it copies backups, moves trips, debug, net, obd2 and screens, and
 * removes the private folder if every move succeeded.
 */
package app.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
    public static void copyFile(File src ,File target) throws IOException
    {
        // Missing parent directories and the target file are created first; FileOutputStream then
        // truncates any existing content of the target before the transfer.
        if (!target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }
        if (!target.exists()) {
            target.createNewFile();
        }
        FileChannel ic=null;
        FileChannel oc=null;
        try {
            ic=new FileInputStream(src).getChannel();
            oc=new FileOutputStream(target).getChannel();
            // Copies ic.size() bytes from the source into the target, starting at target position
            // 0.
            oc.transferFrom(ic,0,ic.size());
        }finally {
            if(ic!=null)ic.close();
            if(oc!=null)oc.close();
        }
    }

    public static boolean copyRecursively(String source, String destination) {
        try{
            File scr=new File(source);
            // The destination path is destination/sourceName, so copying a/trips into b gives
            // b/trips. For a directory, this path becomes the destination for each child. An empty
            // directory produces nothing, since only copyFile creates directories.
            File des=new File(destination,scr.getName());
            if(scr.isDirectory()){
                String[] files=scr.list();
                // Stops at the first child that fails and returns false; any exception, including
                // one from a null listing, also returns false.
                for(String i:files){
                    if (!copyRecursively(new File(scr,i).getPath(),des.getPath())) return false;
                }
            }else{
                copyFile(scr,des);
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public static boolean deleteRecursively(File filePath) {
        try{
            // Children are deleted first because File.delete fails on a non-empty directory; a
            // failure stops the walk and can leave part of the tree behind.
            if(filePath.isDirectory()){
                File[] list=filePath.listFiles();
                for(File i:list){
                    if (!deleteRecursively(i)) return false;
                }
            }
            if (!filePath.delete()) return false;
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public static boolean backupAppData(String prvAppFolder, String pubAppFolder){
        if(prvAppFolder==null||pubAppFolder==null)return false;
        try{
            File sd = Environment.getExternalStorageDirectory();
            File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The private folder lies under the external storage root, while the public one lies
            // under Downloads.
            String prvPath = sd.getAbsolutePath() + File.separator + prvAppFolder;
            String pubPath = storage.getAbsolutePath() + File.separator + pubAppFolder;
            File appPath=new File(pubPath);
            // If the public folder already exists, the method returns true without copying
            // anything, so the move runs at most once.
            if(!appPath.exists()){
                // mkdir creates only the last path level, so it returns false when Downloads
                // itself is missing.
                if (appPath.mkdir()){
                    // backups is copied but never deleted on its own, and the result of that copy
                    // does not affect completed.
                    if((new File(prvPath+File.separator+"backups")).exists())
                        copyRecursively(prvPath + File.separator + "backups", pubPath);
                    boolean completed = true;
                    File pathTrips = new File(prvPath + File.separator + "trips");
                    if (pathTrips.exists()) {
                        // A source folder is deleted only after its copy succeeds; a failed copy
                        // leaves the source in place and does not clear completed.
                        if(copyRecursively(prvPath + File.separator + "trips", pubPath)){
                            if(!deleteRecursively(pathTrips))completed=false;
                        }
                    }
                    File pathDebug = new File(prvPath + File.separator + "debug");
                    if (pathDebug.exists()) {
                        if(copyRecursively(prvPath + File.separator + "debug", pubPath)){
                            // Once completed is false, later folders are still copied, but the
                            // short-circuit stops them from being deleted.
                            if(!completed||!deleteRecursively(pathDebug))completed=false;
                        }
                    }
                    File pathNet = new File(prvPath + File.separator + "net");
                    if (pathNet.exists()) {
                        if(copyRecursively(prvPath + File.separator + "net", pubPath)){
                            if(!completed||!deleteRecursively(pathNet))completed=false;
                        }
                    }
                    File pathObd2 = new File(prvPath + File.separator + "obd2");
                    if (pathObd2.exists()) {
                        if(copyRecursively(prvPath + File.separator + "obd2", pubPath)){
                            if(!completed||!deleteRecursively(pathObd2))completed=false;
                        }
                    }
                    File pathScreens = new File(prvPath + File.separator + "screens");
                    if (pathScreens.exists()) {
                        if(copyRecursively(prvPath + File.separator + "screens", pubPath)){
                            if(!completed||!deleteRecursively(pathScreens))completed=false;
                        }
                    }
                    // Only when every move has finished is the whole private folder deleted,
                    // backups included.
                    if(completed) {
                        return completed&&deleteRecursively(new File(prvPath));
                    }
                    return completed;
                }else{
                    return false;
                }
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }
}
