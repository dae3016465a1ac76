package com.welrator.modbus.def;

import java.io.Serializable;

/**
 * Element of a Modbus definition tree. The parent is transient (saves write no references), so
 * link() of the parent sets it again.
 */
public abstract class Node implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected String id = null;
    protected String name = null;
    protected String desc = null;

    protected transient Node parent = null;

    public Node()
    {
    }

    public Node(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Node getParent()
    {
        return parent;
    }

    /**
     * The topmost node when it is a RootNode, otherwise null.
     */
    public RootNode getRoot()
    {
        Node n = this;
        while (n.parent != null)
            n = n.parent;
        return (n instanceof RootNode) ? (RootNode)n : null;
    }

    /**
     * Resolves references and checks this node; problems go to the root's link errors.
     */
    public void link()
    {
    }

    /**
     * Finds the node with the given id and class in this tree. A missing reference is recorded as
     * a link error naming this node.
     */
    protected Node lookup(String refId, Class<?> cls, String what)
    {
        Node n = find(refId);
        if (cls.isInstance(n))
            return n;
        linkError("Unknown " + what + " '" + refId + "' referenced by " + toString());
        return null;
    }

    /**
     * The node with the given id in this tree; null when there is none or no root.
     */
    protected Node find(String refId)
    {
        RootNode root = getRoot();
        return (root != null) ? root.findNode(refId) : null;
    }

    /**
     * Records a link error at the root, if this node has one.
     */
    protected void linkError(String msg)
    {
        RootNode root = getRoot();
        if (root != null)
            root.addLinkError(msg);
    }

    public String dump()
    {
        return dump("");
    }

    public String dump(String prefix)
    {
        return prefix + toString() + "\n";
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", desc=" + desc + '}';
    }
}
