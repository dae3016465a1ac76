package com.welrator.modbus.def;

/**
 * A configuration parameter. "depends" lists conditions on other parameters, e.g.
 * "mode=1|2,enable=true": the parameter applies only while each named parameter has one of the
 * listed values.
 */
public abstract class Param extends Nodes
{
    private static final long serialVersionUID = 1L;

    protected Object value = null;
    protected String depends = null;

    public Object getValue()
    {
        return value;
    }

    /**
     * Converts and checks the value (a String is parsed); throws IllegalArgumentException.
     */
    public abstract void setValue(Object value);

    public void setDepends(String depends)
    {
        this.depends = depends;
    }

    private String[] conditions()
    {
        if (depends == null || depends.trim().length() == 0)
            return new String[0];
        return depends.split(",");
    }

    @Override
    public void link()
    {
        super.link();
        for (String cond : conditions()) {
            int eq = cond.indexOf('=');
            if (eq <= 0) {
                linkError("Invalid dependency '" + cond + "' in " + toString());
                continue;
            }
            lookup(cond.substring(0, eq).trim(), Param.class, "parameter");
        }
    }

    /**
     * True when every condition holds; a condition on an unknown parameter does not hold.
     */
    public boolean checkDependencies()
    {
        for (String cond : conditions()) {
            int eq = cond.indexOf('=');
            if (eq <= 0)
                return false;
            Node n = find(cond.substring(0, eq).trim());
            if (!(n instanceof Param))
                return false;
            String cur = String.valueOf(((Param)n).getValue());
            boolean ok = false;
            for (String v : cond.substring(eq + 1).split("\\|")) {
                if (v.trim().equals(cur))
                    ok = true;
            }
            if (!ok)
                return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", value=" + value + ", depends=" + depends + '}';
    }
}
