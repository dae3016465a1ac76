package com.welrator.modbus.def;

/**
 * Integer parameter whose value is one of its options (element SelectInt with OptionInt
 * children).
 */
public class ParamMultiInt extends ParamInt
{
    private static final long serialVersionUID = 1L;

    public ParamMultiItemInt getOption(Object v)
    {
        for (Node n : nodes) {
            if (n instanceof ParamMultiItemInt && String.valueOf(((ParamMultiItemInt)n).getValue()).equals(String.valueOf(v)))
                return (ParamMultiItemInt)n;
        }
        return null;
    }

    @Override
    public void link()
    {
        super.link();
        if (value != null && getOption(value) == null)
            linkError("Value is no option: " + toString());
    }

    /**
     * Also the selected option must exist and its own dependencies must hold.
     */
    @Override
    public boolean checkDependencies()
    {
        if (!super.checkDependencies())
            return false;
        ParamMultiItemInt opt = getOption(value);
        return opt != null && opt.checkDependencies();
    }
}
