package com.welrator.modbus.def;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Top of a definition tree. link() collects the errors of the whole tree; a reloaded tree links
 * itself again (readResolve), so its parents and errors come back.
 */
public class RootNode extends Nodes
{
    private static final long serialVersionUID = 1L;

    protected transient List<String> linkErrors = null;

    public synchronized void addLinkError(String err)
    {
        if (linkErrors == null)
            linkErrors = new ArrayList<String>();
        linkErrors.add(err);
    }

    public synchronized Collection<String> getLinkErrors()
    {
        if (linkErrors == null)
            return Collections.emptyList();
        return new ArrayList<String>(linkErrors);
    }

    @Override
    public void link()
    {
        synchronized (this) {
            linkErrors = null;
        }
        super.link();
    }

    protected Object readResolve()
    {
        link();
        return this;
    }
}
