/*
 * Keeps child nodes in the order they were added. add sets the child's parent. link sets every
 * parent again, recursively down the tree. findNode searches depth first, and dump prints each
 * child indented two more spaces.
 */
package com.welrator.modbus.def;

import java.util.ArrayList;
import java.util.List;

/**
 * Node with children, linked in their order.
 */
public class Nodes extends Node
{
    private static final long serialVersionUID = 1L;

    protected List<Node> nodes = new ArrayList<Node>();

    public Nodes()
    {
    }

    public Nodes(String id)
    {
        super(id);
    }

    public void add(Node n)
    {
        nodes.add(n);
        n.parent = this;
    }

    public List<Node> getNodes()
    {
        // The list itself is returned, so a node added through it has no parent until link runs.
        return nodes;
    }

    /**
     * Depth first search by id, this node included.
     */
    public Node findNode(String refId)
    {
        if (refId == null)
            return null;
        if (refId.equals(id))
            return this;
        for (Node n : nodes) {
            // A Nodes child also tests its own id, so the first match in child order wins.
            if (n instanceof Nodes) {
                Node res = ((Nodes)n).findNode(refId);
                if (res != null)
                    return res;
            } else if (refId.equals(n.getId())) {
                return n;
            }
        }
        return null;
    }

    @Override
    public void link()
    {
        for (Node n : nodes) {
            n.parent = this;
            n.link();
        }
    }

    @Override
    public String dump(String prefix)
    {
        StringBuilder sb = new StringBuilder(super.dump(prefix));
        for (Node n : nodes)
            sb.append(n.dump(prefix + "  "));
        return sb.toString();
    }
}
