/*
 * Implements FileService on the plain java.io file system, rooted at the user.dir system property.
 * The storage, cache and config directories resolve lazily to user.dir/var, user.dir/var/cache and
 * user.dir/etc. Each is created when missing and given an empty .nomedia marker, as are
 * directories made by createUniqueDir and by zip extraction. Zip extraction streams each entry to
 * disk after checking that its path stays below the output directory. Deletion is mutually
 * recursive: deleteDirectory empties a directory through cleanDirectory, which calls forceDelete
 * on each child, and forceDelete calls deleteDirectory for subdirectories.
 */
package com.welrator.tp.comp.std;

import com.welrator.tp.comp.FileService;
import com.welrator.tp.comp.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileServiceStd implements FileService
{
    private static Logger _log = null;

    /**
     * The logger is looked up on first use rather than at class load. Once set, the static field
     * serves every instance.
     */
    private synchronized Logger log()
    {
        if (_log == null)
        {
            _log = Logger.getLogger(FileServiceStd.class);
        }
        return _log;
    }
    
    
    
    /**
     * Calling getStorageDir creates user.dir/var as a side effect. The service counts as usable
     * only if that path is a directory afterwards. Any Throwable yields false, so
     * FileService.Factory moves on to the next provider.
     */
    public boolean initialize()
    {
        try
        {
            File test = getStorageDir();
            if (test == null || !test.isDirectory())
                return false;
            return true;
        }
        catch (Throwable t)
        {
            // Filesystem not working / not accessible.
            log().debug("FileService <" + getClass().getName() + "> error: " + t.getMessage());
            return false;
        }
    }

    
    /**
     * Create temporary file in default temp directory.
     * @param prefix File prefix
     * @param ext File suffix
     */
    public File createTempFile(String prefix, String ext) throws IOException
    {
        return File.createTempFile(prefix, ext);
    }


    public File createTempDir(String prefix, String ext) throws IOException
    {
        // Reuses the unique name that createTempFile reserved: the placeholder file is deleted and
        // a directory is made at the same path. If either step fails, an IOException names that
        // path.
        File temp = createTempFile(prefix, ext);
        if (!temp.delete()) 
        {
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }
        if (!temp.mkdir())
        {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }
        return temp;
    }


    /** Create a unique name subdir of the given parent with prefix. 
     * @param parent Parent directory
     * @param prefix Name prefix of the new directory
     * @return The created directory
     * @throws IOException if no directory could be created
     */
    public File createUniqueDir(File parent, String prefix) throws IOException
    {
        if (!parent.exists())
            parent.mkdirs();
        
        // nextInt(9000) yields 0 to 8999, so the counter starts somewhere from 1000 to 9999.
        int rnd = new Random(System.currentTimeMillis()).nextInt(9000)+1000;
        
        int errors = 0;
        while (true)
        {
            // Candidates are the prefix plus the counter. With prefix "job" and counter 4821 it
            // tries job4821, then job4822 if that exists.
            File res = new File(parent, prefix+rnd);
            if (!res.exists())
            {
                if (res.mkdirs())
                {
                    createNoMedia(res);
                    return res;
                }
                else
                {
                    // Only failed mkdirs calls on names that did not yet exist are counted. The
                    // tenth such failure throws, while names that already exist are skipped
                    // without counting.
                    if (++errors >= 10)
                        throw new IOException("Unable to create unique directory in " + parent.getAbsolutePath() + " with prefix " + prefix + "! Check Permissions!");
                }
            }
            // The comparison uses the value before the increment. After 9999 the name ending in
            // 10000 is still tried, and only then does the counter wrap to 1000.
            if (rnd++ > 9999)
                rnd = 1000;
        }
        
    }

    private File workDir = null;
    public synchronized File getWorkDir()
    {
        if (workDir == null)
        {
            workDir = new File(System.getProperty("user.dir"));
        }
        return workDir;
    }

    
    private File storageDir = null;
    public synchronized File getStorageDir()
    {
        if (storageDir == null)
        {
            // A plain file at the var path is deleted so the directory can be created in its
            // place. The .nomedia marker is ensured on the first call even if the directory
            // already existed.
            storageDir = new File(getWorkDir(), "var");
            if (!storageDir.isDirectory())
            {
                if (storageDir.isFile())
                    storageDir.delete();
                storageDir.mkdirs();
            }
            createNoMedia(storageDir);
        }
        return storageDir;
    }
    
    
    private File cacheDir = null;
    public synchronized File getCacheDir()
    {
        if (cacheDir == null)
        {
            // getStorageDir takes this object's lock while it is already held here. Java monitors
            // are reentrant, so the calls nest without blocking.
            cacheDir = new File(getStorageDir(), "cache");
            if (!cacheDir.isDirectory())
            {
                if (cacheDir.isFile())
                    cacheDir.delete();
                cacheDir.mkdirs();
            }
            createNoMedia(cacheDir);
        }
        return cacheDir;
    }
    
    
    private File configDir = null;
    public File getConfigDir()
    {
        if (configDir == null)
        {
            configDir = new File(getWorkDir(), "etc");
            if (!configDir.isDirectory())
            {
                if (configDir.isFile())
                    configDir.delete();
                configDir.mkdirs();
            }
            createNoMedia(configDir);
        }
        return configDir;
    }
    

    
    
    private static final int BUFFER_SIZE = 4096;
    /**
     * Copies only the current entry, because ZipInputStream.read returns -1 at the end of the
     * entry rather than of the archive. The stream is left open for the caller's next
     * getNextEntry.
     */
    private void extractFile(ZipInputStream in, File outdir, String name) throws IOException 
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        FileOutputStream fout;
        BufferedOutputStream out;
        File outputFile;
        
        outputFile = new File(outdir, name);

        File parentDir = outputFile.getParentFile();
        if (!parentDir.exists())
        {
            // A failed mkdirs is only logged. The createNewFile that follows then fails, and its
            // IOException is logged and rethrown.
            if (!parentDir.mkdirs())
                log().error("Cannot create output directory to extract the file! OutputDir='"+ parentDir.getAbsolutePath() + "'");
            createNoMedia(parentDir);
        }

        
        try 
        {
            outputFile.createNewFile();
        } 
        catch (IOException ioe) 
        {
            log().error("Cannot create output file to extract! OutputDir='"+ outdir.getAbsolutePath() +"' OutputFile='"+ outputFile.getAbsolutePath() +"' Exception: " + ioe.getMessage(), ioe);
            throw ioe;
        }

        fout = null;
        out = null;
        try
        {
            fout = new FileOutputStream(outputFile);
            out = new BufferedOutputStream(fout);
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (Throwable th) 
                {
                    // no op
                }
            }
            if (fout != null)
            {
                try
                {
                    fout.close();
                }
                catch (Throwable th) 
                {
                    // no op
                }
            }
        }
    }
    
    
    /**
     * Errors while creating the marker are ignored, so a directory is never reported as failed
     * because of it.
     */
    private void createNoMedia(File dir)
    {
        // Create a .nomedia file to prevent the gallery display
        File nomediaFile = new File(dir, ".nomedia");
        if (!nomediaFile.exists())
        {
            try
            {
                nomediaFile.createNewFile();
            }
            catch (IOException e)
            {
                // ignore
            }
        }

    }
    
    
    private void mkdirs(File outdir, String path)
    {
        // Handles directory entries. As with the parent-directory step in extractFile, a failed
        // mkdirs is logged, not thrown.
        File d = new File(outdir, path);
        if (!d.exists())
        {
            if (!d.mkdirs())
                log().error("Cannot create output directory to extract the file! OutputDir='" + d.getAbsolutePath() + "'");
            createNoMedia(d);
        }
    }


    public boolean extractZip(File zipfile, File outdir) throws IOException
    {
        FileInputStream fin = null;
        try
        {
            fin = new FileInputStream(zipfile);
            // The inner method closes its ZipInputStream, which also closes fin. The close in the
            // finally block then does nothing, and any error from it is ignored.
            return extractZip(fin, outdir);
        }
        finally
        {
            if (fin != null)
                try { fin.close(); } catch (Throwable th) { /* ignore */ }
        }
    }


    public boolean extractZip(InputStream zipStream, File outdir) throws IOException
    {
        ZipInputStream zin = null;
        try 
        {
            zin = new ZipInputStream(zipStream);
            ZipEntry entry;
            while((entry = zin.getNextEntry()) != null) 
            {
                String name = entry.getName();
                // Reject entries that would end up outside of the output directory
                File target = new File(outdir, name);
                // Canonical paths resolve ".." and symbolic links before the comparison. With
                // outdir /data/out, entry "../x.txt" resolves to /data/x.txt, which lacks the
                // prefix "/data/out/", so extraction stops and the entries already written stay on
                // disk. The trailing separator also rejects a sibling such as /data/out2.
                if (!target.getCanonicalPath().startsWith(outdir.getCanonicalPath() + File.separator))
                    throw new IOException("Zip entry outside of target directory: " + name);
                if (entry.isDirectory()) 
                {
                    mkdirs(outdir, name);
                    continue;
                }
                extractFile(zin, outdir, name);
            }
            return true;
        } 
        finally 
        {
            // Closing the ZipInputStream also closes the caller's zipStream.
            if (zin != null)
                try { zin.close(); } catch (Throwable th) { /* ignore */ }
        }
    }
    
    
    
    public void deleteDirectory(File directory) throws IOException
    {
        // A missing directory is not an error here, unlike cleanDirectory, which throws
        // IllegalArgumentException for it.
        if (!directory.exists())
            return;
        
        cleanDirectory(directory);
        
        // The emptied directory is renamed to its path plus the current millisecond count, for
        // example /tmp/a becomes /tmp/a123456, and the renamed path is deleted. If the rename
        // fails, the original path is deleted instead. The error message always names the original
        // path.
        File renDir = new File (directory.getAbsolutePath()+System.currentTimeMillis());
        if (!directory.renameTo(renDir))
            renDir = directory;
        
        if (!renDir.delete())
        {
            String message = "Unable to delete directory " + directory + ".";
            throw new IOException(message);
        }
    }

    
    public void cleanDirectory(File directory) throws IOException
    {
        if (!directory.exists())
        {
            String message = directory + " does not exist";
            throw new IllegalArgumentException(message);
        }

        if (!directory.isDirectory())
        {
            String message = directory + " is not a directory";
            throw new IllegalArgumentException(message);
        }

        // Every child is attempted even after a failure. Only the last IOException is rethrown
        // once the loop ends, and runtime exceptions are not caught.
        File[] files = directory.listFiles();
        if (files == null)
        { // may return null if a general IO error occurs
            throw new IOException("Failed to list contents of " + directory);
        }

        IOException exception = null;
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            try
            {
                forceDelete(file);
            }
            catch (IOException ioe)
            {
                exception = ioe;
            }
        }

        if (null != exception)
        {
            throw exception;
        }
    }

    public void forceDelete(File file) throws IOException
    {
        if (!file.exists())
        {
            return;
        }
        
        if (file.isDirectory())
        {
            deleteDirectory(file);
        }
        else
        {
            // Applies the same rename-then-delete sequence as deleteDirectory to a single file.
            File renFile = new File (file.getAbsolutePath()+System.currentTimeMillis());
            if (!file.renameTo(renFile))
                renFile = file;
            
            if (!renFile.delete())
            {
                String message = "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }

}
