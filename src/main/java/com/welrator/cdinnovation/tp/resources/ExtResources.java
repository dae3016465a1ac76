/*
 * Keeps a reference count for each external resource file, keyed by its path relative to a base
 * folder. The constructor fixes that folder once. addResource normalizes each path, strips the
 * folder prefix, and then either creates an entry with a count of one or raises the count of the
 * existing entry. addResourceFolder walks a folder tree and feeds each readable file into
 * addResource. The public methods lock on the instance, so they share one map under one monitor.
 */
package com.welrator.cdinnovation.tp.resources;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.openide.filesystems.FileObject;

public final class ExtResources {
    /**
     * Type codes run from 0 to 5, and both adding methods turn any other value into OTHER.
     */
    public static final int OTHER = 0;
    public static final int IMAGE = 1;
    public static final int SOUND = 2;
    public static final int PAGE = 3;
    public static final int EIB = 4;
    public static final int CONF = 5;
    

    public static final class ExtResource {
        public int refCnt;
        public String fileName;
        public int type;

        /**
         * Only the enclosing class creates entries, and each one starts at one reference because
         * it is made on the first add of its path.
         */
        private ExtResource(String fileName, int type) {
            this.fileName = fileName;
            this.type = type;
            this.refCnt = 1;
        }
    }

    private HashMap<String,ExtResource> resources = new HashMap<String, ExtResource>();
    private String folder=null;

    /**
     * The folder always ends in "/" after this step, so "C:\proj\res" becomes "/proj/res/" and
     * null becomes "/".
     */
    public ExtResources(String f) {
        if (f==null)
            folder="";
        else
            folder=normalizeFileName(f);
        if (!folder.endsWith("/"))
            folder+="/";
    }

    /**
     * For example, "D:..\img\a.png" is trimmed, loses "D:" to give "..\img\a.png", gets forward
     * slashes as "../img/a.png", and ends as "img/a.png". Only leading "../" segments are removed.
     */
    private String normalizeFileName(String fn) {
        fn=fn.trim();
        // drop a drive or scheme prefix up to the first colon
        if (fn.indexOf(':')>=0)
            fn=fn.substring(fn.indexOf(':')+1);
        fn=fn.replace('\\', '/');
        while (fn.startsWith("../"))
            fn=fn.substring(3);
        return fn;
    }
        
    public synchronized void addResource(String fileName, int type) {
        if ((type < 0) || (type > 5))
            type = OTHER;
        if (fileName == null || fileName.trim().length()==0)
            return;
        fileName = normalizeFileName(fileName);
        // With folder "/proj/res/", the path "C:\proj\res\img\a.png" normalizes to
        // "/proj/res/img/a.png" and is stored as "img/a.png". Paths outside the folder are kept in
        // their normalized form.
        if (folder!=null && folder.length()>0 && fileName.startsWith(folder))
            fileName=fileName.substring(folder.length());
        ExtResource er = resources.get(fileName);
        // A repeated path keeps the type from its first add, and only its count grows.
        if (er == null) {
            er = new ExtResource(fileName, type);
            resources.put(fileName, er);
        } else
            er.refCnt++;
    }

    public synchronized void addResourceFolder(FileObject fld, int type) {
        if (fld==null)
            return;
        if ((type < 0) || (type > 5))
            type = OTHER;
        if (!fld.canRead() || !fld.isFolder())
            return;
        // Subfolders recurse with the same type. The monitor is reentrant, so the nested
        // synchronized calls don't block.
        FileObject[] files = fld.getChildren();
        for (int i=0;i<files.length;i++) {
            if (files[i].isFolder()) {
                addResourceFolder(files[i], type);
            } else if (files[i].canRead()) {
                addResource(files[i].getPath(), type);
            }
        }
    }

    public synchronized Collection<ExtResource> getResources() {
        return resources.values();
    }

    @Override
    public synchronized String toString() {
        // Rows follow HashMap iteration order, not the order in which resources were added.
        StringBuilder sb = new StringBuilder("type | ref | file name\n");
        Iterator<ExtResource> iter = resources.values().iterator();
        while (iter.hasNext()) {
            ExtResource er = iter.next();
            sb.append(String.format("%3d | %3d | %s\n", er.type, er.refCnt, er.fileName));
        }
        return sb.toString();
    }

}
