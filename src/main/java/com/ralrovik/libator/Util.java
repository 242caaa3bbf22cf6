package com.ralrovik.libator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility functions.
 */
public class Util
{

    /**
     * Public and not final. Changing it renames both the backup that is written and the one that
     * is restored.
     */
    public static String BACKUP_EXTENSION =".bak";
    
    /**
     * Restores a file from a backup.
     * @param pFile the file to restore
     * @throws IOException if copy fails
     */
    public static void restoreFile(String pFile) throws IOException
    {
        // Copies "name.bak" over "name". The destination is truncated, so its current content is
        // lost.
        File fromFile = new File(pFile + BACKUP_EXTENSION);
        File toFile   = new File(pFile);
        copyFile(fromFile, toFile);
    }

    /**
     * Backups up a file before overwritting.
     * @param pFile the file to backup
     * @throws IOException if copy fails
     */
    public static void backupFile(String pFile) throws IOException
    {
        // Any existing backup is overwritten with the current file.
        File toFile = new File(pFile);
        File fromFile = new File(pFile + BACKUP_EXTENSION);
        copyFile(toFile, fromFile);
    }
    
    /**
     * Copies a file.
     * @param pSrc file path of source
     * @param pDest file path of destination
     * @throws IOException
     */
    public static void copyFile(String pSrc, String pDest) throws IOException
    {
        File src = new File(pSrc);
        File dest = new File(pDest);
        copyFile(src, dest);
    }

    /**
     * Copies a file.
     * @param pSrc source file
     * @param pDest destination file path
     * @throws IOException
     */
    public static void copyFile(File pSrc, String pDest) throws IOException
    {
        File dest = new File(pDest);
        copyFile(pSrc, dest);
    }
    

    
    /**
     * Copies a file.
     * @param pSrc source file to be copied
     * @param pDest destination to copy file to
     * @throws IOException
     */
    public static void copyFile(File pSrc, File pDest) throws IOException
    {
        byte[] buf = new byte[1024];
        
        InputStream source = new FileInputStream(pSrc);
        OutputStream dest  = new FileOutputStream(pDest);
        
        // Transfer bytes from in to out
        int len;
        // read returns -1 at end of file. With a non-empty buffer it never returns 0 before then,
        // so "> 0" ends the loop exactly at the end.
        while ((len = source.read(buf)) > 0){
            dest.write(buf, 0, len);
        }
        source.close();
        dest.close();
    }
    
    public static String byteToHex(byte[] pBytes){
        if(pBytes==null) return "";
        StringBuffer result = new StringBuffer();
        for(int i=0;i<pBytes.length;i++){
            // Masking after the shift drops sign extension. Byte 0xA5 (-91) gives high nibble 0xA
            // and low nibble 5, so "a5". The output is two lowercase digits per byte, and null
            // gives "".
            result.append(Character.forDigit((pBytes[i] >> 4) & 0xF, 16));
            result.append(Character.forDigit((pBytes[i]     ) & 0xF, 16));
        }
        return result.toString();
    }

}
